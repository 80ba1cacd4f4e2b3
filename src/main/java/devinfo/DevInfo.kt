package devinfo

/**
 * Data class, so equals and hashCode compare all seven fields, including the results map.
 */
data class DevInfo (
    val model: String, //型号
    val osver: String, //系统版本
    val product: String, //product
    val chipset: String, //芯片组
    val results: Map<Int, Int>, //cpu频率
    val deviation: Float, //cpu 核心间频率的标准差
    val majorVer: Int,  //OS的主要版本号
)
