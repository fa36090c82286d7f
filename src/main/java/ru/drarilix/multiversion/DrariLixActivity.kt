package ru.drarilix.multiversion

import androidx.appcompat.app.AppCompatActivity

/**
 * Базовый класс экранов приложения без Material-оформления.
 */
open class DrariLixActivity : AppCompatActivity() {

    /** Экран на переднем плане (между onResume и onPause) */
    @JvmField
    var active: Boolean = false

    override fun onResume() {
        super.onResume()
        active = true
    }

    override fun onPause() {
        active = false
        super.onPause()
    }
}
