/*
 * Binds the four views of the scanner_widget layout, a LinearLayout holding two MaterialButtons, a
 * TextInputLayout and a TextInputEditText, to final fields. inflate creates the tree and hands its
 * root to bind. bind resolves each child by id and throws, naming the first absent id, before any
 * binding is built.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.drarilix.multiversion.R;

/**
 * element widget for scanner
 */
public final class ScannerWidgetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonClear;

    @NonNull
    public final MaterialButton buttonScan;

    /**
     * The field name differs from the view's id: bind fills it from R.id.layout.
     */
    @NonNull
    public final TextInputLayout layout_2;

    @NonNull
    public final TextInputEditText textEdit;

    private ScannerWidgetBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton buttonClear, @NonNull MaterialButton buttonScan,
            @NonNull TextInputLayout layout_2, @NonNull TextInputEditText textEdit) {
        this.rootView = rootView;
        this.buttonClear = buttonClear;
        this.buttonScan = buttonScan;
        this.layout_2 = layout_2;
        this.textEdit = textEdit;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScannerWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScannerWidgetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used here only to build LayoutParams, so the inflated LinearLayout root is
        // returned unattached. It is added below only if requested, and bind receives that root
        // either way.
        View root = inflater.inflate(R.layout.scanner_widget, parent, false);
        // parent must be non-null when attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScannerWidgetBinding bind(@NonNull View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        missingId: {
            id = R.id.buttonClear;
            MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
            if (buttonClear == null) {
                break missingId;
            }

            id = R.id.buttonScan;
            MaterialButton buttonScan = ViewBindings.findChildViewById(rootView, id);
            if (buttonScan == null) {
                break missingId;
            }

            // The id is layout, while the local is layout2 and the field is layout_2, so searching
            // the layout for the field's name will not find this view.
            id = R.id.layout;
            TextInputLayout layout2 = ViewBindings.findChildViewById(rootView, id);
            if (layout2 == null) {
                break missingId;
            }

            // The XML id is text_edit, in snake case, and it maps to the camel-case field
            // textEdit.
            id = R.id.text_edit;
            TextInputEditText textEdit = ViewBindings.findChildViewById(rootView, id);
            if (textEdit == null) {
                break missingId;
            }

            // The cast requires the top element of scanner_widget to be a LinearLayout, or bind
            // throws ClassCastException instead of returning.
            return new ScannerWidgetBinding((LinearLayout) rootView, buttonClear, buttonScan,
                    layout2, textEdit);
        }
        // id still holds the last id tried, which is the one whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
