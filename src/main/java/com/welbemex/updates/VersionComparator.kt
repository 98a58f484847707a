package com.welbemex.updates

object VersionComparator {
    /**
     * Compares dotted versions part by part as numbers, so 0.8.10 is after 0.8.9 and 1.0 equals
     * 1.0.0. A part's leading digits count; a part without any reads as 0.
     */
    fun compare(a: String, b: String): Int {
        val left = parts(a)
        val right = parts(b)
        for (index in 0 until maxOf(left.size, right.size)) {
            val result = left.getOrElse(index) { 0L }.compareTo(right.getOrElse(index) { 0L })
            if (result != 0) return result
        }
        return 0
    }

    private fun parts(version: String): List<Long> =
        version.trim().removePrefix("v").split('.').map { part ->
            part.takeWhile(Char::isDigit).toLongOrNull() ?: 0L
        }
}
