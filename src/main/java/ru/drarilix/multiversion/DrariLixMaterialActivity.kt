package ru.drarilix.multiversion

import ru.drarilix.common.CommonMaterialActivity

/**
 * Базовый класс экранов приложения с Material Design.
 */
open class DrariLixMaterialActivity : CommonMaterialActivity() {

    /** Экран на переднем плане (между onResume и onPause) */
    @JvmField
    var active: Boolean = false

    /** Показывать стандартную панель приложения; задаётся до [onCreate] */
    var showActionBar: Boolean
        get() = isShowActionBar
        @JvmName("assignShowActionBar")
        set(value) {
            isShowActionBar = value
        }

    /** Тема без стандартной панели приложения; задаётся до [onCreate] */
    var noActionBar: Boolean
        @JvmName("isNoActionBarTheme")
        get() = isNoActionBar
        @JvmName("assignNoActionBar")
        set(value) {
            isNoActionBar = value
        }

    /**
     * Тема без стандартной панели приложения; вызывается до [onCreate]
     */
    @JvmName("applyNoActionBar")
    fun setNoActionBar(noActionBar: Boolean) {
        isNoActionBar = noActionBar
    }

    override fun onResume() {
        super.onResume()
        active = true
    }

    override fun onPause() {
        active = false
        super.onPause()
    }
}
