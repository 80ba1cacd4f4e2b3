package app.resample

/**
 * User data handed back to a converter's input callback.
 */
interface CallbackData
