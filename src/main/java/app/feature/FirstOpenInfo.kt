/*
 * Holds the first-open timestamp and a mutable open counter; equality uses both values, and
 * toString stores them as "date,count".
 */
package app.feature

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * isDueAt reads only the leading yyyy-MM-dd part of the default timestamp.
 */
class FirstOpenInfo(val firstOpenDate:String = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH).format(Date()), var openCount:Int = 0) {
    override fun equals(other: Any?): Boolean {
        if(this === other)return true
        if(other !is FirstOpenInfo)return false
        if(firstOpenDate!=other.firstOpenDate)return false
        if(openCount != other.openCount)return false
        return true
    }

    override fun hashCode(): Int {
        return firstOpenDate.hashCode()*31+openCount
    }

    override fun toString(): String {
        return "$firstOpenDate,$openCount"
    }
}
