package ru.drarilix.app

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The program's Application for the tests (robolectric.properties). After each test it closes the
 * screens the test left open and takes their windows away, as the system does with a finished
 * task: otherwise their Compose content would go on recomposing in later tests, on a database
 * that is closed, and an error there stops Compose's shared UI dispatcher for every later test.
 */
class TestDrariLixApplication : DrariLixApplication(), TestLifecycleApplication {
    private val open = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                open += activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                open -= activity
            }
        })
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        for (activity in open.toList()) {
            activity.finish()
            val decor = activity.window?.peekDecorView()
            if (decor?.isAttachedToWindow == true) activity.windowManager.removeViewImmediate(decor)
        }
        open.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private open class ActivityLifecycleCallbacksAdapter : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
