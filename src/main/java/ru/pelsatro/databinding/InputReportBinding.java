/*
 * Binds the input_report layout, a LinearLayout root holding an EditText and a TextView, so
 * callers can read or fill the text field and label through fields. bind verifies both children
 * and throws a NullPointerException naming the missing id; both inflate methods route through it.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class InputReportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText inputText;

    /**
     * Same object as rootView, exposed a second time under its layout name.
     */
    @NonNull
    public final LinearLayout layoutRoot;

    @NonNull
    public final TextView tv;

    private InputReportBinding(@NonNull LinearLayout rootView, @NonNull EditText inputText,
            @NonNull LinearLayout layoutRoot, @NonNull TextView tv) {
        this.rootView = rootView;
        this.inputText = inputText;
        this.layoutRoot = layoutRoot;
        this.tv = tv;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InputReportBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InputReportBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.input_report, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InputReportBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The id is input_text while the field is inputText; the id, not the field name, is
            // what findChildViewById and the error message use.
            id = R.id.input_text;
            EditText inputText = ViewBindings.findChildViewById(rootView, id);
            if (inputText == null) {
                break missingId;
            }

            // The root is cast rather than searched for, as findChildViewById looks only among
            // descendants; since the cast sits between the two lookups, a non-LinearLayout root
            // fails here only once input_text has been found.
            LinearLayout layoutRoot = (LinearLayout) rootView;

            id = R.id.tv;
            TextView tv = ViewBindings.findChildViewById(rootView, id);
            if (tv == null) {
                break missingId;
            }

            return new InputReportBinding((LinearLayout) rootView, inputText, layoutRoot, tv);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
