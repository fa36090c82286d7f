package ru.drarilix.multiversion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import java.io.File
import java.util.Date
import java.util.zip.ZipFile
import ru.drarilix.common.Log
import ru.drarilix.multiversion.database.DatabaseParams

/**
 * Глобальное состояние приложения: контекст, текущая база данных, главная форма.
 */
object Globals {

    /** Действие широковещательного сообщения об обновлении значков (badge) */
    const val BADGE_DETECTED = "ru.drarilix.BADGE_DETECTED"

    /** Контекст приложения, задаётся классом приложения при запуске */
    lateinit var context: Context

    /** Текущая (выбранная) база данных; null, если баз нет или ни одна не выбрана */
    @JvmField
    var CurrentDatabase: DatabaseParams? = null

    /** Открытая главная форма */
    lateinit var mainForm: Activity

    /** Отладочная сборка (приложение помечено как debuggable) */
    @JvmStatic
    val debugMode: Boolean
        get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Пакет классов версии базы: "5.5" - ru.belrorex, иначе (5.4) - ru.pelsatro */
    @JvmStatic
    fun versionToPackage(version: String?): String =
        if (version == "5.5") "ru.belrorex" else "ru.pelsatro"

    /** Версия базы, которой служит класс с указанным полным именем: ru.belrorex - "5.5", иначе "5.4" */
    @JvmStatic
    fun packageToVersion(className: String): String =
        if (className.startsWith("ru.belrorex.")) "5.5" else "5.4"

    /**
     * Выбрать текущую базу данных по имени и открыть её.
     * Если открыта главная форма другой версии, приложение перезапускается через LauncherActivity,
     * если сменилась база - главная форма пересоздаётся.
     * @return false, если база не найдена или не открывается
     */
    @JvmStatic
    fun selectDatabase(name: String): Boolean {
        val params: DatabaseParams = DatabaseParams.getParamsByName(name) ?: return false
        val previous = CurrentDatabase
        if (previous != null && previous !== params) previous.CloseDatabase()
        try {
            params.OpenDatabase()
        } catch (e: Exception) {
            Log.logError(e)
            CurrentDatabase = null
            return false
        }
        CurrentDatabase = params
        Log.logSystemEvent("Выбрана база данных $name")

        if (!::mainForm.isInitialized) return true
        val form = mainForm
        if (form.isFinishing) return true
        val formPackage = versionToPackage(packageToVersion(form.javaClass.name))
        val dbPackage = versionToPackage(params.version)
        if (formPackage != dbPackage && isClassPresent("$dbPackage.app.main_form.MainForm")) {
            // Главная форма другой версии: запуск заново выберет нужную
            val intent = Intent(form, ru.drarilix.app.LauncherActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            form.startActivity(intent)
            form.finish()
        } else if (previous !== params) {
            form.recreate()
        }
        return true
    }

    private fun isClassPresent(className: String): Boolean =
        try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    @Suppress("DEPRECATION")
    private fun getPackageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    /** Версия приложения (versionName) */
    @JvmStatic
    fun getPackageVersion(): String =
        try {
            getPackageInfo().versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Log.logError(e)
            ""
        }

    /** Код версии приложения (versionCode) */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getPackageVersionCode(): Int =
        try {
            val info = getPackageInfo()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.logError(e)
            0
        }

    /** Время сборки приложения: время файла classes.dex в APK, иначе время установки обновления */
    @JvmStatic
    fun getBuildTime(): Date {
        try {
            ZipFile(context.applicationInfo.sourceDir).use { zip ->
                val entry = zip.getEntry("classes.dex")
                if (entry != null && entry.time > 0) return Date(entry.time)
            }
        } catch (e: Exception) {
            Log.logError(e)
        }
        return try {
            Date(getPackageInfo().lastUpdateTime)
        } catch (e: Exception) {
            Date(0)
        }
    }

    /** Каталог временных файлов */
    @JvmStatic
    fun getTempDir(): String {
        val dir: File = context.externalCacheDir ?: context.cacheDir
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /** Приложение выбрано домашним экраном (лаунчером) устройства */
    @JvmStatic
    fun isHomeScreenMode(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo?.activityInfo?.packageName == context.packageName
    }

    /** Заменяет в имени файла недопустимые символы на "_" */
    @JvmStatic
    fun checkFileName(fileName: String): String =
        fileName.replace(Regex("[\\\\/:*?\"<>|\\t\\r\\n]"), "_")

    /** Смешение двух цветов с весами w1 и w2 (по каждому каналу) */
    @JvmStatic
    fun CalcColor(color1: Int, w1: Int, color2: Int, w2: Int): Int {
        val sum = w1 + w2
        if (sum == 0) return color1
        return Color.argb(
            (Color.alpha(color1) * w1 + Color.alpha(color2) * w2) / sum,
            (Color.red(color1) * w1 + Color.red(color2) * w2) / sum,
            (Color.green(color1) * w1 + Color.green(color2) * w2) / sum,
            (Color.blue(color1) * w1 + Color.blue(color2) * w2) / sum,
        )
    }
}
