/*
 * View binding for the launcher layout, whose RelativeLayout root exposes no child views; inflate
 * builds the view, optionally adds it to a parent, and bind wraps the root.
 */
package ru.drarilix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.drarilix.R;

public final class LauncherBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    private LauncherBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LauncherBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LauncherBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so the returned view is the layout root itself; with
        // attachToParent true, parent must not be null.
        View root = inflater.inflate(R.layout.launcher, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LauncherBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new LauncherBinding((RelativeLayout) rootView);
    }
}
