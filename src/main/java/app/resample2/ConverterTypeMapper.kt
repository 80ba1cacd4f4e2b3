package app.resample2

import com.prinovo.libsamplerate_kotlin.ConverterType

object ConverterTypeMapper {
    /**
     * The converter for a conversion type, or null for Neighbor, which needs none.
     */
    fun toConverterType(conversionType: ConversionType): ConverterType? = when (conversionType) {
        ConversionType.Neighbor -> null
        ConversionType.ZeroOrderHold -> ConverterType.SRC_ZERO_ORDER_HOLD
        ConversionType.Linear -> ConverterType.SRC_LINEAR
        ConversionType.Sinc -> ConverterType.SRC_SINC_FASTEST
    }
}
