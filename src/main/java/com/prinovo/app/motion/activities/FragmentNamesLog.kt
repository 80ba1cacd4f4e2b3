/*
 * Supplies a log line listing the eligible fragments' simple class names, separated by commas.
 */
package com.prinovo.app.motion.activities

import androidx.fragment.app.Fragment

class FragmentNamesLog(private val eligibleFragments: List<Fragment>) : () -> String {
    override fun invoke(): String {
        return "updatePreviewEditMode eligible fragments: ${eligibleFragments.map { it.javaClass.simpleName }.joinToString(", ")}"
    }
}
