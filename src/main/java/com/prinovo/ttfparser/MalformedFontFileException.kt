package com.prinovo.ttfparser

/** Thrown when a font file's tables point outside the data they are read from. */
class MalformedFontFileException : Exception()
