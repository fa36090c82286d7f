/*
 * Base activity that applies the stored theme, night mode and locale before its views are built,
 * and recreates itself when the stored language changes. attachBaseContext wraps the base context
 * in a locale context. onCreate sets the theme and night mode before super.onCreate, then enables
 * edge-to-edge and fills the action bar from the manifest entry. onResume compares the stored
 * language with the one recorded at creation. Subclasses add menu items through createOptionsMenu,
 * which is run again on configuration changes.
 */
package ru.drarilix.common

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * Базовый класс визуальных компонентов с Material Design для DrariLix
 */
open class CommonMaterialActivity : AppCompatActivity() {

    /**
     * Контекст базовой локали
     */
    @JvmField
    var contextBase: Context? = null

    /**
     * Контекст локали приложения

     */
    lateinit var contextLocale: Context

    /**
     * Не показывать "ActionBar"
     * Значение имеет силу только до [onCreate]
     */
    protected var isNoActionBar = false

    /**
     * Локаль, на момент создания активити
     */
    private var localeLanguageAtStart: String? = null
    /**
     * Меню
     */
    protected var menu: Menu? = null

    /**
     * Показывать action bar
     */
    protected var isShowActionBar: Boolean = true

    /**
     * Runs for each instance, so every new activity installs a fresh process-wide default handler
     * over whatever was set before.
     */
    init {
        // Глобальный обработчик необработанных исключений
        Thread.setDefaultUncaughtExceptionHandler(DrariLixUncaughtExceptionHandler())
    }

    /**
     * Hook for subclasses; the default adds nothing. The returned menu is kept in menu so that
     * onConfigurationChanged can rebuild it.
     */
    protected open fun createOptionsMenu(menu: Menu): Menu {
        return menu
    }

    /**
     * Присоединить базовый контекст
     * @param newBase Контекст локали по умолчанию
     */
    override fun attachBaseContext(newBase: Context) {
        // contextBase keeps the unwrapped context. contextLocale is assigned here, before any
        // lifecycle method, and reading it earlier throws because it is an uninitialized lateinit.
        this.contextBase = newBase
        this.contextLocale = LocaleHelper.createLocaleContext(newBase)
        super.attachBaseContext(this.contextLocale)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        // super gets a configuration built from the stored locale rather than newConfig as is, and
        // the !! throws if createLocaleConfiguration returns null.
        val appPreferences = CommonAppPreferences(this, false)
        super.onConfigurationChanged(LocaleHelper.createLocaleConfiguration(newConfig, appPreferences.getLocale())!!)

        // Runs only after a menu has been created: the menu is rebuilt through the hook and then
        // redrawn.
        menu?.also {
            createOptionsMenu(it)
            invalidateOptionsMenu()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = createOptionsMenu(menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Возобновить работу
     */
    override fun onResume() {

        super.onResume()

        // The check below uses localeLanguageAtStart from onCreate or updateTheme. For example,
        // "ru" stored at start and "en" now makes the activity recreate; onCreate then runs again
        // and records "en".
        LocaleHelper.changeLocale(this)

        val appPreferences = CommonAppPreferences(this, false)
        if (localeLanguageAtStart != appPreferences.getLocale().language) {
            // Skipped while the activity is finishing, so one that is already closing is not
            // rebuilt.
            if (!isFinishing)
                this.recreate()
        }

    }

    /**
     * Установить иконку стандартной панели приложений
     * @param icon Иконка
     */
    fun setActionBarIcon(icon: Drawable?) {
        supportActionBar?.also { actionBar ->
            actionBar.setIcon(icon)
        }
    }

    /**
     * Установить иконку стандартной панели приложений
     * @param icon Иконка
     */
    fun setActionBarIcon(icon: Int) {
        supportActionBar?.also { actionBar ->
            actionBar.setIcon(icon)
        }
    }

    /**
     * Установить заголовок стандартной панели приложений
     * @param title Заголовок
     */
    fun setActionBarTitle(title: CharSequence) {
        // Also sets the window title. The action bar copy gets a leading space as a gap from the
        // icon, and title display is forced on.
        super.setTitle(title)
        supportActionBar?.also { actionBar ->
            actionBar.title = " $title" // Отступ слева, от иконки
            actionBar.setDisplayShowTitleEnabled(true)
        }
    }

    /**
     * Установить заголовок стандартной панели приложений
     * @param id ИД ресурса строки заголовка
     */
    fun setActionBarTitle(@StringRes id: Int) {
        val sTitle = getString(id)
        setActionBarTitle(sTitle)
    }

    fun setActionBarSubtitle(title: CharSequence) {
        // The subtitle gets two leading spaces for the same gap from the icon.
        supportActionBar?.also { actionBar ->
            actionBar.setSubtitle("  $title") // Отступ слева, от иконки
            actionBar.setDisplayShowTitleEnabled(true)
        }
    }

    private fun updateActionBar(){
        try {
            // Label and icon come from this activity's manifest entry. A labelRes of 0 means no
            // string resource, so the title is left as it is. Any exception, such as a missing
            // component, is only logged.
            supportActionBar?.also { actionBar ->
                val packageManager = this.packageManager
                val activityInfo = packageManager.getActivityInfo(this.componentName, PackageManager.GET_META_DATA)
                val titleRes = activityInfo.labelRes
                val icon = activityInfo.icon
                if (titleRes != 0) {
                    actionBar.title = " " + this.getString(titleRes)
                }
                actionBar.setIcon(icon)
                actionBar.setDisplayShowTitleEnabled(true)
                // The bar is hidden after it is filled, so title and icon are still set when
                // isShowActionBar is false.
                if (!isShowActionBar) {
                    actionBar.hide()
                }
            }
        } catch (e: Exception) {
            Log.logError(e)
        }
    }

    /**
     * Repeats the theme and locale steps of onCreate, without night mode or edge-to-edge, and
     * resets the language that onResume compares against.
     */
    protected fun updateTheme() {

        val extPreferences = CommonAppPreferences(this, false)

        setTheme(extPreferences.getMaterialTheme(this, this.isNoActionBar))

        LocaleHelper.changeLocale(this)
        localeLanguageAtStart  = extPreferences.getLocale().language

        updateActionBar()
    }
    /**
     * Создание активити
     * Установка ранее сохраненных настроек языка, темы и т.п.
     * @param savedInstanceState Сохраненное состояние
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        val extPreferences = CommonAppPreferences(this, false)

        // The theme must be set before super.onCreate builds any views, which is why isNoActionBar
        // only counts if it is set before this line.
        setTheme(extPreferences.getMaterialTheme(this, this.isNoActionBar))

        // From API 31 the app's night mode goes to UiModeManager; below that, AppCompat's
        // process-wide default is set. Both use isDarkTheme, so "System" resolves to the device
        // mode at this moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mUiManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            mUiManager.setApplicationNightMode(if (!extPreferences.isDarkTheme()) UiModeManager.MODE_NIGHT_NO else UiModeManager.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(if (!extPreferences.isDarkTheme()) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
        }

        LocaleHelper.changeLocale(this)
        super.onCreate(savedInstanceState)

        enableDrariLixEdgeToEdge()

        localeLanguageAtStart = extPreferences.getLocale().language

        updateActionBar()
    }

    fun getNavigationMode(): NavigationMode  {
        val mode: Int
        // Reads the framework's integer resource by name. getIdentifier returns 0 when it is
        // absent, which falls back to Button3.
        val resourceId: Int = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        if(resourceId > 0) {
            mode = resources.getInteger(resourceId)
        } else {
            return NavigationMode.Button3
        }

        // 0, 1 and 2 map to Button3, Button2 and Gesture; any other value counts as Button3.
        return when (mode) {
            0 -> NavigationMode.Button3
            1 -> NavigationMode.Button2
            2 -> NavigationMode.Gesture
            else -> NavigationMode.Button3
        }
    }

    @Suppress("DEPRECATION")
    open fun enableDrariLixEdgeToEdge() {
        val mode = this.getNavigationMode()
        when (mode){
            // With gesture navigation both bars are transparent and the navigation bar uses the
            // light style; other modes take the library defaults.
            NavigationMode.Gesture -> this.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.auto(
                    android.graphics.Color.TRANSPARENT,
                    android.graphics.Color.TRANSPARENT
                ),
                navigationBarStyle = SystemBarStyle.light(
                    android.graphics.Color.TRANSPARENT,
                    android.graphics.Color.TRANSPARENT
                )
            )
            else -> this.enableEdgeToEdge()
        }
    }

}
