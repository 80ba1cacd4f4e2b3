/*
 * Exceptions the converters throw, each with its condition as the message. Here, init functions
 * throw SRC_ERR_BAD_CONVERTER for a wrong type, and processing throws SRC_ERR_NO_PRIVATE or
 * SRC_ERR_BAD_INTERNAL_STATE.
 */
package com.prinovo.libsamplerate_kotlin

class SRC_ERR_MALLOC_FAILED : Exception("Could not allocate the converter's private data")
class SRC_ERR_BAD_STATE : Exception("Not a converter state")
class SRC_ERR_BAD_DATA_PTR : Exception("Input or output data is null")
class SRC_ERR_NO_PRIVATE : Exception("Internal error: no private data")
class SRC_ERR_BAD_SRC_RATIO : Exception("Ratio outside [1/256, 256]")
class SRC_ERR_BAD_PROC_PTR : Exception("Internal error: no process function")
class SRC_ERR_BAD_CONVERTER : Exception("Bad converter type")
class SRC_ERR_BAD_CHANNEL_COUNT : Exception("Channel count must be >= 1")
class SRC_ERR_BAD_INTERNAL_STATE : Exception("Internal error: bad state")
class SRC_ERR_BAD_MODE : Exception("Calling mode differs from the mode the state was created for")
