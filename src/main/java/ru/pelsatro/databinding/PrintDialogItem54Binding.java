/*
 * Binds the print_dialog_item_54 layout, whose root is a LinearLayout holding one Button and one
 * TextView. inflate builds the tree and passes it to bind, which finds both children by id. bind
 * throws an exception naming the first one absent, and otherwise stores both in final fields that
 * callers read.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class PrintDialogItem54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonUp;

    @NonNull
    public final TextView textName;

    private PrintDialogItem54Binding(@NonNull LinearLayout rootView, @NonNull Button buttonUp,
            @NonNull TextView textName) {
        this.rootView = rootView;
        this.buttonUp = buttonUp;
        this.textName = textName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PrintDialogItem54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PrintDialogItem54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent with false so layout attributes on the root can become LayoutParams of the
        // parent's type, and so that inflate returns the inflated LinearLayout rather than parent.
        View root = inflater.inflate(R.layout.print_dialog_item_54, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * buttonUp is checked before textName, so if both ids are missing the message names buttonUp.
     */
    @NonNull
    public static PrintDialogItem54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.buttonUp;
            Button buttonUp = ViewBindings.findChildViewById(rootView, id);
            if (buttonUp == null) {
                break missingId;
            }

            id = R.id.textName;
            TextView textName = ViewBindings.findChildViewById(rootView, id);
            if (textName == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only after both children are found; a root of
            // another type with both children present fails here with ClassCastException.
            return new PrintDialogItem54Binding((LinearLayout) rootView, buttonUp, textName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
