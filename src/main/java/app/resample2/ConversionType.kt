package app.resample2

enum class ConversionType {
    /** Nearest neighbour, done by SampleRateConverter itself. */
    Neighbor,
    ZeroOrderHold,
    Linear,
    Sinc
}
