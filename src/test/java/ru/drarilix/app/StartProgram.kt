package ru.drarilix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.drarilix.activity.PermissionUtils
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.testing.Screens
import java.io.File

/**
 * The program's start under Robolectric (the README's start command, not part of the test run): the
 * Application, then LauncherActivity with a 5.4 database, then the screen it opens; prints what that
 * screen shows and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            *(PermissionUtils.getCriticalPermissions(app) + PermissionUtils.getNoncriticalPermissions(app)),
        )
        // The system properties "database" and "version" choose what to open, falling back to the
        // default name and to 5.4.
        val name = System.getProperty("database", "Основная")
        // The flag is true only when the version property is exactly "5.4"; any other value, such
        // as "5.5", passes false.
        DatabaseParams.RegisterNewDatabase(name, System.getProperty("version", "5.4") == "5.4")
        // Unlike in LauncherTest, the result of the selection is not checked, so a failed
        // selection still goes on to start the launcher.
        Globals.selectDatabase(name)

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(launcher).nextStartedActivity
        // When the launcher started nothing, for example while it asks for permissions, the
        // launcher itself is the screen shown. Otherwise the started class is loaded by name and
        // built with that same intent.
        val screen = if (next?.component == null) launcher else
            Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next)
                .setup().get()
        println("Screen: " + screen.javaClass.name)
        println("Shows: " + Screens.texts(screen).joinToString(" | "))

        val root = screen.window.decorView
        // A view that was never laid out has a width or height of 0, and createBitmap rejects 0,
        // so each side is at least 1 px.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands under the working directory of the test run.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + file.absolutePath)
    }
}
