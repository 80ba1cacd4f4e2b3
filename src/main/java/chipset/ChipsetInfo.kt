package chipset

import android.os.Build

/**
 * The maker of the device's chipset, told from the hardware and board names of the build.
 */
enum class ChipsetInfo {
    QUALCOMM,
    EXYNOS,
    MEDIATEK,
    KIRIN,
    UNKNOWN;

    companion object {
        fun detect(): ChipsetInfo {
            val names = listOf(Build.HARDWARE, Build.BOARD).map { it.orEmpty().lowercase() }
            fun startsWithAny(vararg prefixes: String) = names.any { name -> prefixes.any { name.startsWith(it) } }
            return when {
                startsWithAny("qcom", "msm", "sdm") -> QUALCOMM
                startsWithAny("exynos", "universal", "smdk") -> EXYNOS
                startsWithAny("mt") -> MEDIATEK
                startsWithAny("kirin", "hi3", "hi6") -> KIRIN
                else -> UNKNOWN
            }
        }
    }
}
