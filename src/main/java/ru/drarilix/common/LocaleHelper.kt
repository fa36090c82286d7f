package ru.drarilix.common

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Применение выбранного в настройках языка приложения ([CommonAppPreferences.getLocale]).
 */
object LocaleHelper {

    /** Локаль системы (без учёта выбранной в приложении) */
    @JvmStatic
    fun getSystemLocale(): Locale {
        val config = Resources.getSystem().configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0]
        else @Suppress("DEPRECATION") config.locale
    }

    /** Выбранная в приложении локаль */
    @JvmStatic
    fun getLocale(context: Context): Locale = CommonAppPreferences(context, false).getLocale()

    /** Копия конфигурации с указанной локалью */
    @JvmStatic
    fun createLocaleConfiguration(config: Configuration, locale: Locale): Configuration? {
        val newConfig = Configuration(config)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newConfig.setLocales(LocaleList(locale))
        } else {
            newConfig.setLocale(locale)
        }
        return newConfig
    }

    /** Контекст, ресурсы которого используют выбранную в приложении локаль */
    @JvmStatic
    fun createLocaleContext(context: Context): Context {
        val locale = getLocale(context)
        Locale.setDefault(locale)
        val config = createLocaleConfiguration(context.resources.configuration, locale)!!
        return context.createConfigurationContext(config)
    }

    /** Применить выбранную в приложении локаль к ресурсам контекста */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun changeLocale(context: Context) {
        val locale = getLocale(context)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = createLocaleConfiguration(resources.configuration, locale)!!
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
