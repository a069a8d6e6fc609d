package com.lorlerel.zombieroad

/**
 * Shorthand: "key".l returns Lang.tr of the string.
 */
val String.l: String get() = Lang.tr(this)
