package com.raldarel.ime.text

/**
 * One grammar lint reported by Harper: the span ([offset], [length]) of the checked
 * text it applies to, a message, and an optional replacement.
 */
data class HarperLint(
    val offset: Int,
    val length: Int,
    val message: String,
    val replacement: String?,
)
