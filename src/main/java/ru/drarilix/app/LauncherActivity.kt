/*
 * Gates app startup on runtime permissions and a developer setting, then opens the main form.
 * onCreate builds a Compose screen that holds three permission check results in state and
 * refreshes them each time the activity returns to RESUMED. The screen follows a fixed order:
 * critical permissions (without location) through a system request, then location, then
 * noncritical permissions, and each later step shows only while the earlier ones pass. When
 * nothing is left to ask, start() refuses to continue in release builds if the "always finish
 * activities" option is on; otherwise it launches the main form for the current database version
 * and finishes this activity.
 */
package ru.drarilix.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.drarilix.activity.PermissionUtils
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.PermissionsUtils
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.preferences.AppPreferences
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

class LauncherActivity : DrariLixMaterialActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
    init {
        showActionBar = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both lists come from PermissionUtils for this context, and the location pair is stripped
        // from the critical set, so the system request below never includes location.
        val criticalPermissions = PermissionUtils.getCriticalPermissions(this)
        val noncriticalPermissions = PermissionUtils.getNoncriticalPermissions(this)
        // Разрешения на геолокацию запрашиваются отдельно
        val criticalPermissionsWithoutLocation = criticalPermissions
            .filter {
                it != Manifest.permission.ACCESS_COARSE_LOCATION &&
                        it != Manifest.permission.ACCESS_FINE_LOCATION
            }.toTypedArray()

        setContent {
            val context = LocalContext.current

            // Each check result lives in remembered state, so the branch below recomposes when a
            // later recheck flips it; these initial values are computed once for the lifetime of
            // the composition.
            val permissionsCheckResultGroup1 = remember {
                mutableStateOf(
                    PermissionsUtils.checkSelfPermission(
                        this@LauncherActivity,
                        *criticalPermissionsWithoutLocation,
                    ),
                )
            }
            val permissionsCheckResultGroup2 = remember {
                mutableStateOf(
                    PermissionsUtils.checkSelfPermission(
                        context,
                        *noncriticalPermissions,
                    ),
                )
            }
            // Геолокация
            val permissionsCheckResultForLocation = remember {
                mutableStateOf(
                    PermissionsUtils.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
                )
            }

            val lifecycleOwner = LocalLifecycleOwner.current
            val currentStateFlow = lifecycleOwner.lifecycle.currentStateFlow

            // Collecting the lifecycle state and keying the effect on it reruns the body on every
            // state change, but only RESUMED triggers a recheck. Granting a permission in another
            // screen and coming back therefore updates the branch that is shown.
            val currentState by currentStateFlow.collectAsState()
            LaunchedEffect(currentState) {
                if (currentState == Lifecycle.State.RESUMED) {
                    permissionsCheckResultGroup1.value =
                        PermissionsUtils.checkSelfPermission(context, *criticalPermissionsWithoutLocation)
                    permissionsCheckResultGroup2.value = PermissionsUtils.checkSelfPermission(
                        context,
                        *noncriticalPermissions,
                    )
                    permissionsCheckResultForLocation.value = PermissionsUtils.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        )
                }
            }

            // Stays null until the system permission request returns a result.
            val isCanContinue = remember { mutableStateOf<Boolean?>(null) }
            val getMultiplePermissionsLauncher =
                rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { permissions ->
                    val hasNegativeResult = permissions.values.any { isAccept ->
                        !isAccept
                    }
                    // True means at least one requested permission was denied, so {A=true,
                    // B=false} gives true. That switches the screen below to the
                    // required-permissions content instead of asking again.
                    isCanContinue.value = hasNegativeResult
                }

            val appPreferences = AppPreferences(false)
            DrariLixTheme {
                Scaffold { innerPadding ->
                    Box(
                        modifier = Modifier
                            .padding(innerPadding)
                            .padding(4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Branches are tested in order. With critical permissions granted,
                        // location denied but never requested, and noncritical permissions
                        // missing, the location content shows first; the noncritical content
                        // appears only after the location branch stops matching.
                        if (!permissionsCheckResultGroup1.value) {
                            if (isCanContinue.value == true) {
                                ContentOtherPermissionsRequired(criticalPermissionsWithoutLocation) { finish() }
                            } else {
                                // This runs once each time this branch enters composition while
                                // critical permissions are missing and no denial has been recorded yet.
                                LaunchedEffect(Unit) {
                                    getMultiplePermissionsLauncher.launch(criticalPermissionsWithoutLocation)
                                }
                            }
                        } else if (!permissionsCheckResultForLocation.value &&
                            (
                                this@LauncherActivity.shouldShowRequestPermissionRationale(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ) ||
                                    this@LauncherActivity.shouldShowRequestPermissionRationale(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                    ) ||
                                    !appPreferences.isLocationPermissionsWasRequested
                                )
                        ) {
                            // Requesting Location permission
                            ContentLocationRequired {
                                // Once this flag is saved, the location branch matches again only
                                // while the system still wants a rationale for one of the two
                                // location permissions.
                                appPreferences.isLocationPermissionsWasRequested = true
                                appPreferences.save()
                            }
                        } else if (!permissionsCheckResultGroup2.value &&
                            !appPreferences.isNonCriticalPermissionsWasRequested
                        ) {
                            ContentNonCritical(noncriticalPermissions) {
                                // After this flag is saved, the noncritical branch is skipped even
                                // if those permissions stay denied.
                                appPreferences.isNonCriticalPermissionsWasRequested = true
                                appPreferences.save()
                            }
                        } else {
                            // start() runs inside composition, so this remembered flag keeps
                            // recompositions of this branch from launching the main form twice.
                            val isStarted = remember { mutableStateOf(false) }
                            if (!isStarted.value) {
                                start()

                                isStarted.value = true
                            }
                        }
                    }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun start() {
        // When the check fails, a dialog is already showing and this activity stays open; the
        // dialog's button opens developer settings and then finishes.
        if (!checkFinishActivities()) {
            return
        }

        val intent = Intent()
        // The database version picks the package ("5.5" - ru.belrorex, otherwise ru.pelsatro);
        // without a database, or when that version has no main form, 5.4's form opens.
        val ver = Globals.versionToPackage(Globals.CurrentDatabase?.version)
        // Class.forName resolves the main form by its package-qualified name. If no such class
        // exists, the pelsatro form is used instead, so an unrecognised version still starts the
        // app.
        try {
            intent.setClass(this, Class.forName(ver + ".app.main_form.MainForm"))
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            intent.setClass(this, ru.pelsatro.app.main_form.MainForm::class.java)
        }

        // The new-task flag is set before startActivity. The finish() call afterward removes the
        // launcher, so going back from the main form does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

        finish()
    }

    /**
     * Происходит проверка установленной опции "Всегда уничтожать действия" в настройках разработчика
     * Указанная настройка запрещает работу приложения и требуется отключить
     *
     * @return true, если проверка пройдена
     */
    private fun checkFinishActivities(): Boolean {

        // Запрещены только Release версии приложения
        if (!Globals.debugMode && isFinishActivitiesOptionEnabled(this)) {
            // The dialog is not cancelable, so the only way out is its button, which opens
            // settings and closes this activity.
            val builder = AlertDialogBuilder(this)
            builder.setMessage(
                "Моби-С не может работать с установленной опцией \"Вытеснение фоновых Activity\"",
            )
            builder.setPositiveButton(
                R.string.ok,
            ) { _, _ ->
                LauncherActivity.Companion.showDeveloperOptionsScreen(this)
                finish()
            }
            builder.setCancelable(false)
            builder.show()

            return false
        }
        return true
    }

    companion object {
        /***
         * Осуществляет переход на экран параметров разработчика Android
         *
         * @param context [Context]
         */
        private fun showDeveloperOptionsScreen(context: Context) {
            val i = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
            i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            context.startActivity(i)
        }

        /**
         * Возвращает признак установленной опции "Всегда уничтожать действия"
         *
         * @param context [Context]
         * @return true, если данная опция включена
         */
        private fun isFinishActivitiesOptionEnabled(context: Context): Boolean {
            // Reads the global setting, using 0 as the default when it is absent; only the exact
            // value 1 counts as enabled.
            val optionValue = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.ALWAYS_FINISH_ACTIVITIES,
                0,
            )
            return optionValue == 1
        }
    }
}
