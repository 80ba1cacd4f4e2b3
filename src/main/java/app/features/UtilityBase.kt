/*
 * Declares an empty sealed base type whose subclasses form a closed set.
 */
package app.features

sealed class UtilityBase
