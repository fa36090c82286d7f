/*
 * Static helpers that each forward to exactly one Android framework member, either on a window
 * layout-params object or a Material component passed in, or by constructing a platform object.
 * Every method is independent and holds no state, so calls may come in any order. Arguments and
 * return values pass through unchanged.
 */
package androidx.work.impl.utils

import android.content.res.loader.ResourcesLoader
import android.graphics.drawable.Drawable
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.WindowManager
import android.view.autofill.AutofillId
import android.view.inspector.InspectionCompanion

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

object `NetworkApi23$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun setLayoutInDisplayCutoutMode(
    attributes: WindowManager.LayoutParams,
    mode: Int
  ) {
    // Setting the field alone changes nothing on screen; the window uses the new mode only after
    // these params are applied to it.
    attributes.layoutInDisplayCutoutMode = mode
  }

  @JvmStatic
  fun createResourcesLoader(): ResourcesLoader {
    // Returns a fresh loader with no providers attached.
    return ResourcesLoader()
  }

  @JvmStatic
  fun getForeground(
    appBarLayout: AppBarLayout
  ): Drawable? {
    // Null when the view has no foreground drawable set.
    return appBarLayout.getForeground()
  }

  @JvmStatic
  fun setKeyboardNavigationCluster(
    appBarLayout: AppBarLayout,
    keyboardNavigationCluster: Boolean
  ) {
    appBarLayout.setKeyboardNavigationCluster(keyboardNavigationCluster)
  }

  @JvmStatic
  fun getRootWindowInsets(
    snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout
  ): WindowInsets? {
    // Null while the layout is not attached to a window.
    return snackbarBaseLayout.getRootWindowInsets()
  }

  @JvmStatic
  fun getAutofillId(
    textInputLayout: TextInputLayout
  ): AutofillId? {
    return textInputLayout.getAutofillId()
  }

  @JvmStatic
  fun setOutlineAmbientShadowColor(
    bottomAppBar: BottomAppBar,
    color: Int
  ) {
    // The ambient color and the spot color below are separate settings, so setting one leaves the
    // other as it was.
    bottomAppBar.setOutlineAmbientShadowColor(color)
  }

  @JvmStatic
  fun setOutlineSpotShadowColor(
    bottomAppBar: BottomAppBar,
    color: Int
  ) {
    bottomAppBar.setOutlineSpotShadowColor(color)
  }

  @JvmStatic
  fun setDefaultFocusHighlightEnabled(
    navigationBarItemView: NavigationBarItemView,
    defaultFocusHighlightEnabled: Boolean
  ) {
    navigationBarItemView.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled)
  }

  @JvmStatic
  fun setHandwritingDelegatorCallback(
    searchBar: SearchBar,
    handwritingDelegatorCallback: Runnable
  ) {
    // The callback is stored on the search bar and run by the framework, not called here.
    searchBar.setHandwritingDelegatorCallback(handwritingDelegatorCallback)
  }

  @JvmStatic
  fun createUninitializedPropertyMapException():
      InspectionCompanion.UninitializedPropertyMapException {
    return InspectionCompanion.UninitializedPropertyMapException()
  }

  // Intentionally does nothing.
  @JvmStatic
  fun noOp() {}

  @JvmStatic
  fun onProvideAutofillStructure(
    textInputLayout: TextInputLayout,
    structure: ViewStructure,
    flags: Int
  ) {
    // The first of these two methods fills the structure for the view itself, and the second fills
    // it for virtual children; flags are passed through as received.
    textInputLayout.onProvideAutofillStructure(structure, flags)
  }

  @JvmStatic
  fun onProvideAutofillVirtualStructure(
    textInputLayout: TextInputLayout,
    structure: ViewStructure,
    flags: Int
  ) {
    textInputLayout.onProvideAutofillVirtualStructure(structure, flags)
  }
}
