package app.core

import java.text.DateFormat
import java.util.Date

/** Dates shown to the user, in the long form of the default locale. */
object DateFormatter {
    fun format(timeMillis: Long): String = DateFormat.getDateInstance(DateFormat.LONG).format(Date(timeMillis))
}
