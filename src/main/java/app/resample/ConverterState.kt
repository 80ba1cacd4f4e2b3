package app.resample

/**
 * Handle to a converter's state, as returned by createState; SrcPrivate is the one implementation.
 */
interface ConverterState
