/*
 * Describes a prompt's type, content and schedule; isDueAt shows it on every interval-th open once
 * initial_delay_days days have passed.
 */
package app.feature

data class IapPopupInfo(val type:PopupType=PopupType.none, val content:List<String> = listOf(), val interval:Int=3, val initial_delay_days:Int=1) {
    override fun toString(): String {
        return "IAPPopupInfo(type=$type, content=$content, interval=$interval, initial_delay_days=$initial_delay_days)"
    }
}
