package com.lorlerel.zombieroad

/**
 * Geliştirici bayrakları: düz işaret ya da "prefix_değer" biçiminde.
 * Bayrak yoksa etki yok.
 */
object Debug {
    var flags: Set<String> = emptySet()
    fun on(f: String) = f in flags
    /** "prefix_N" → N (yoksa null) */
    fun num(prefix: String): Int? =
        flags.firstOrNull { it.startsWith("${prefix}_") }
            ?.removePrefix("${prefix}_")?.toIntOrNull()
    /** "prefix_name" → "name" (yoksa null) */
    fun str(prefix: String): String? =
        flags.firstOrNull { it.startsWith("${prefix}_") }
            ?.removePrefix("${prefix}_")
}
