/*
 * Sealed result type that SampleReader.read returns for each read.
 */
package media.codec

sealed class ReadResult
