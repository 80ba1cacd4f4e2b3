/*
 * Sorts ExportListContract.Entry items by descending value, since b is compared before a;
 * non-Entry arguments fail the cast.
 */
package app.motion.ui

class DescendingValueComparatorB<T>: Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        a as ExportListContract.Entry
        b as ExportListContract.Entry
        return compareValues(b.value, a.value)
    }
}
