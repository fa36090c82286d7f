/*
 * Gives typed access to the select_directory layout: a ConstraintLayout root with four Buttons and
 * an OutlinedTextWidget. Both inflate paths end in bind. bind checks the five ids in the order
 * browse, cancel, default, OK, edit and throws with the resource name of the first one not found.
 * Every field of a returned binding thus refers to a view that exists in the tree.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.R;

public final class SelectDirectoryBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button buttonBrowse;

    @NonNull
    public final Button buttonCancel;

    @NonNull
    public final Button buttonDefault;

    @NonNull
    public final Button buttonOK;

    @NonNull
    public final OutlinedTextWidget editDir;

    /**
     * Private, so bind is the only way to get an instance, and only after all five lookups have
     * passed.
     */
    private SelectDirectoryBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button buttonBrowse, @NonNull Button buttonCancel,
            @NonNull Button buttonDefault, @NonNull Button buttonOK,
            @NonNull OutlinedTextWidget editDir) {
        this.rootView = rootView;
        this.buttonBrowse = buttonBrowse;
        this.buttonCancel = buttonCancel;
        this.buttonDefault = buttonDefault;
        this.buttonOK = buttonOK;
        this.editDir = editDir;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating without a container; with no parent, the root's XML layout attributes
     * are not applied as LayoutParams and nothing is attached.
     */
    @NonNull
    public static SelectDirectoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SelectDirectoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the ConstraintLayout root
        // rather than parent, and that root is what bind expects.
        View root = inflater.inflate(R.layout.select_directory, parent, false);
        // Requires a non-null parent whenever attachToParent is true, because addView is called on
        // it unchecked.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SelectDirectoryBinding bind(@NonNull View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        missingId: {
            id = R.id.buttonBrowse;
            Button buttonBrowse = ViewBindings.findChildViewById(rootView, id);
            if (buttonBrowse == null) {
                break missingId;
            }

            id = R.id.buttonCancel;
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonDefault;
            Button buttonDefault = ViewBindings.findChildViewById(rootView, id);
            if (buttonDefault == null) {
                break missingId;
            }

            id = R.id.buttonOK;
            Button buttonOK = ViewBindings.findChildViewById(rootView, id);
            if (buttonOK == null) {
                break missingId;
            }

            id = R.id.editDir;
            // The layout must declare OutlinedTextWidget, or a subclass, for editDir; a plain view
            // with this id would fail the cast here rather than be reported as missing.
            OutlinedTextWidget editDir = ViewBindings.findChildViewById(rootView, id);
            if (editDir == null) {
                break missingId;
            }

            // The cast requires the top element of select_directory to be a ConstraintLayout.
            return new SelectDirectoryBinding((ConstraintLayout) rootView, buttonBrowse,
                    buttonCancel, buttonDefault, buttonOK, editDir);
        }
        // Uses the root view's resources to turn the failing id into its resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
