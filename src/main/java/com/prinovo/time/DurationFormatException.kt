package com.prinovo.time

/** Thrown when a duration string such as P3Y6M4DT12H30M5S cannot be parsed. */
class DurationFormatException(message: String) : Exception(message)
