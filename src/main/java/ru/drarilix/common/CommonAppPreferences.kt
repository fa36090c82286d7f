/*
 * Reads and writes app-wide settings in the private SharedPreferences file "Global". Getters read
 * globalPreferences directly, while setters share one editor that is created on first use. With
 * autoSave, each setter and clear commits at once; otherwise changes wait in the editor until
 * save() commits them. The theme and language getters turn stored strings into a dark flag, a
 * style resource and a Locale.
 */
package ru.drarilix.common

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale
import ru.drarilix.resources.R

/**
 * Хранилище глобальных настроек
 */
open class CommonAppPreferences(context: Context, @JvmField val autoSave: Boolean) {

    private val context: Context
    /**
     * Список сохраненных настроек
     */
    @JvmField
    var globalPreferences: SharedPreferences
    /**
     * Редактор списка настроек
     */
    @JvmField
    var editor: SharedPreferences.Editor? = null


    /**
     * Конструктор
     * @param context Контекст
     * @param autoSave Автосохранение изменений. В этом случае не нужно вызовать [CommonAppPreferences.save], изменения сохраняются сразу
     */
    init {
        this.context = context
        // Every getter reads this object, so a change still held in the editor is not seen by
        // getters until it is committed.
        this.globalPreferences = this.context.getSharedPreferences("Global", Context.MODE_PRIVATE)
    }

    /**
     * Подготовить редактор для записи в файл настроек
     */
    protected fun prepareEditor() {
        // One editor is reused, so several setter calls build up in it and a single save() writes
        // them together.
        if (this.editor == null)
            this.editor = globalPreferences.edit()
    }

    /**
     * Сохранить настройки
     */
    fun save() {
        // If no setter or clear has run, there is no editor and nothing to write.
        val editor = this.editor ?: return
        editor.commit()
    }

    /**
     * Очистить настройки
     */
    fun clear() {
        this.prepareEditor()
        this@CommonAppPreferences.editor!!.clear()
        if (autoSave)
            this@CommonAppPreferences.editor!!.commit()
    }


    fun isLocationPermissionsWasRequested(): Boolean {
        return globalPreferences.getBoolean("LocationPermissionsWasRequested", false)
    }

    fun setLocationPermissionsWasRequested(value: Boolean) {
        this.prepareEditor()
        this@CommonAppPreferences.editor!!.putBoolean("LocationPermissionsWasRequested", value)
        if (this.autoSave)
            this@CommonAppPreferences.editor!!.commit()
    }

    fun isNonCriticalPermissionsWasRequested(): Boolean {
        return globalPreferences.getBoolean("NonCriticalPermissionsWasRequested", false)
    }

    fun setNonCriticalPermissionsWasRequested(value: Boolean) {
        this.prepareEditor()
        this@CommonAppPreferences.editor!!.putBoolean("NonCriticalPermissionsWasRequested", value)
        if (this.autoSave)
            this@CommonAppPreferences.editor!!.commit()
    }

    fun isDarkTheme(): Boolean{
        // When nothing is stored, the default is "System" from API 29 up and "Light" below, so
        // older devices start light.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            globalPreferences.getString("Theme", "System")
        else
            globalPreferences.getString("Theme", "Light")
        return when (mode){
            "Light" -> false
            "Black" -> true
            "System" -> {
                // Follows the device night mode; any other stored value, null included, falls to
                // else and gives light.
                val mUiManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                mUiManager.nightMode == UiModeManager.MODE_NIGHT_YES
            }
            else -> false
        }
    }

    fun getMaterialTheme(context: Context, isNoActionBar: Boolean): Int {

        return if (this.isDarkTheme())
            if (isNoActionBar)
                R.style.MaterialDarkThemeNoActionBar
            else
                R.style.MaterialDarkTheme
        else
            if (isNoActionBar)
                R.style.MaterialLightThemeNoActionBar
            else
                R.style.MaterialLightTheme
    }

    fun getLocale(): Locale
    {
        // The value is stored as language or language_COUNTRY. A missing key reads as
        // "default_DEFAULT", which, like "" and "default", means the system locale.
        val string = globalPreferences.getString("Language", "default_DEFAULT")!!
        if (string.isEmpty()) {
            return LocaleHelper.getSystemLocale()
        }
        if (string == "default") {
            return LocaleHelper.getSystemLocale()
        }
        if (string == "default_DEFAULT") {
            return LocaleHelper.getSystemLocale()
        }
        // For example, "ru_RU" gives Locale("ru", "RU") and "en" gives Locale("en"). "_" splits
        // into two empty strings, both are dropped, and size 0 returns the system locale.
        val locale = string.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return when (locale.size) {
            0 -> LocaleHelper.getSystemLocale()
            1 -> Locale(locale[0])
            else -> Locale(locale[0], locale[1])
        }
    }
}
