package ru.drarilix.testing

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * The real TabHost for screens that reach their tab views (getTabWidget().getChildAt(i)):
 * Robolectric's own TabHost and TabSpec shadows keep the tabs to themselves and add no tab view to
 * the TabWidget. Use with `@Config(shadows = [RealTabHost::class, RealTabHost.RealTabSpec::class])`.
 */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup() {
    @Implements(TabHost.TabSpec::class)
    class RealTabSpec
}
