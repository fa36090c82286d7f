/*
 * Binds the tab_activity layout, whose root is a TabHost, together with its children tabs and
 * tabcontent, which carry framework ids. bind looks up tabcontent, then takes the TabHost from the
 * root itself, then looks up tabs. It throws with the resource name of whichever id is missing
 * first.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

public final class TabActivityBinding implements ViewBinding {
    @NonNull
    private final TabHost rootView;

    @NonNull
    public final FrameLayout tabcontent;

    /**
     * Refers to the same object as rootView and is exposed under its own field name.
     */
    @NonNull
    public final TabHost tabhost;

    @NonNull
    public final TabWidget tabs;

    private TabActivityBinding(@NonNull TabHost rootView, @NonNull FrameLayout tabcontent,
            @NonNull TabHost tabhost, @NonNull TabWidget tabs) {
        this.rootView = rootView;
        this.tabcontent = tabcontent;
        this.tabhost = tabhost;
        this.tabs = tabs;
    }

    @Override
    @NonNull
    public TabHost getRoot() {
        return rootView;
    }

    @NonNull
    public static TabActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TabActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.tab_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TabActivityBinding bind(@NonNull View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        missingId: {
            // These ids come from android.R rather than the app's R, because they are the ids
            // TabHost expects for its tab strip and content area, so the layout has to use the
            // @android:id names.
            id = android.R.id.tabcontent;
            FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
            if (tabcontent == null) {
                break missingId;
            }

            // The TabHost is the root itself, and findChildViewById does not match the root, so it
            // is cast rather than looked up and needs no missing-id check.
            TabHost tabhost = (TabHost) rootView;

            id = android.R.id.tabs;
            TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            // rootView fills two slots, once as the root and once as tabhost, so getRoot() and
            // tabhost return the same view.
            return new TabActivityBinding((TabHost) rootView, tabcontent, tabhost, tabs);
        }
        // For a missing framework id, getResourceName gives a name in the android package, such as
        // android:id/tabs.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
