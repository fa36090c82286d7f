/*
 * Binds the groups layout, whose root is a CoordinatorLayout, to a list view and a toolbar found
 * beneath it. inflate builds the view tree and hands it to bind, which checks both children and
 * then either builds the instance or throws naming the first absent id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ru.pelsatro.R;

public final class GroupsBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * Same object as rootView: the layout's main container is the root itself, so it is exposed
     * under this name as well.
     */
    @NonNull
    public final CoordinatorLayout layoutMain;

    @NonNull
    public final ListView list;

    @NonNull
    public final MaterialToolbar toolbar;

    private GroupsBinding(@NonNull CoordinatorLayout rootView, @NonNull CoordinatorLayout layoutMain,
            @NonNull ListView list, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.layoutMain = layoutMain;
        this.list = list;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GroupsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GroupsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Builds layout params from parent but leaves attachment to the explicit addView below,
        // which needs a non-null parent.
        View root = inflater.inflate(R.layout.groups, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GroupsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Taken by casting rather than by lookup, because findChildViewById searches only
            // beneath the root; this cast runs first, so a root of another type fails with
            // ClassCastException before any child is checked.
            CoordinatorLayout layoutMain = (CoordinatorLayout) rootView;

            id = R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new GroupsBinding((CoordinatorLayout) rootView, layoutMain, list, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
