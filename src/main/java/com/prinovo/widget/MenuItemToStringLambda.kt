/*
 * Builds a debug string by prefixing the item's data-class toString output.
 */
package com.prinovo.widget

internal class MenuItemToStringLambda(private val item: AlightMenuItem) : Function0<String> {
        override fun invoke(): String {
            return "APMenuItem: " + item
        }
    }
