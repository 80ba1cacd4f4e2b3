package com.prinovo.app.motion.error

/**
 * An error the user may see, with the code shown beside its message so that a report can be
 * matched to its cause.
 */
enum class AppError(val code: String, val message: String) {
    Unknown("E000", "Unknown error"),
    NoNetwork("E001", "No network connection"),
    MalformedScene("P001", "The project file is damaged"),
    ProjectFileIOError("P002", "The project file could not be read or written"),
    UnsupportedProjectMime("P003", "This type of file can't be imported"),
    CodecInitFail("M001", "The video codec could not be started"),
    AudioCodecInitFail("M002", "The audio codec could not be started"),
    VideoDecodeFail("M003", "The video could not be decoded"),
    /**
     * This is the catch-all for in-app purchases. The I001 to I004 entries below tell apart
     * failures in updating the account.
     */
    IAPException("I000", "In-app purchase error"),
    IAPAccountDocError("I001", "The account could not be updated"),
    IAPAccountDocTransientError("I002", "The account could not be updated for now; it will be tried again"),
    IAPAccountDocLogicError("I003", "The account is not in a state that can be updated"),
    IAPAccountDocThrottled("I004", "Too many account updates; try again later"),
    /**
     * The G entries are store answers, each mapped to a code of its own.
     */
    IAPPlayServiceNoConnection("G001", "No connection to the store"),
    IAPPlayServiceTimeout("G002", "The store did not answer in time"),
    IAPPlayServiceFeatureNotSupported("G003", "The store does not support this"),
    IAPPlayServiceUnexpectedNoConnection("G004", "The store connection was lost"),
    IAPPlayServiceUnexpectedCode("G005", "Unexpected answer from the store"),
    IAPPlayServiceUserCancel("G006", "The purchase was cancelled"),
    IAPPlayServiceNoNetwork("G007", "The store can't be reached"),
    IAPPlayServiceUnavailable("G008", "Billing is not available"),
    IAPPlayServiceItemUnavailable("G009", "This item is not available"),
    IAPPlayServiceDeveloperError("G010", "The store refused the request"),
    IAPPlayServiceAPIError("G011", "The store reported an error"),
    IAPPlayServiceAlreadyOwned("G012", "This item is already owned"),
    IAPPlayServiceNotOwned("G013", "This item is not owned"),
    IAPPlayServiceUnknownCode("G014", "Unknown answer from the store"),
}

/**
 * The exception's message is the entry's message. A catch site reads appError to get the code as
 * well.
 */
class AppErrorException(val appError: AppError) : Exception(appError.message)
