package ru.drarilix.common

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class FormatsTest {
    /** The goods list builds its rows' cell texts on IO threads at once: each thread gets the texts one caller alone gets. */
    @Test
    fun concurrentCallersFormatRestsAndSumsAsOneCallerAlone() {
        val values = (1..3000).map { it * 1.5 + it / 1000.0 }
        fun texts() = values.map {
            CommonFormats.formatWeight.format(it) + " " + Formatter.formatSum(Locale.getDefault(), null, it, true, false)
        }
        val alone = texts()
        val pool = Executors.newFixedThreadPool(8)
        try {
            val garbled = (1..8).map { pool.submit(Callable { texts() }) }.sumOf { r -> r.get().zip(alone).count { it.first != it.second } }
            assertEquals(0, garbled)
        } finally {
            pool.shutdown()
        }
    }
}
