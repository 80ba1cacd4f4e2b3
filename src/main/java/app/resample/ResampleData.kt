package app.resample

/**
 * Private data of one converter kind (ZohData, LinearData, SincData), held in SrcPrivate.privateData.
 */
interface ResampleData
