/*
 * Binds the print_form_dialog_54 layout: a LinearLayout root with two MaterialButtons, a
 * ConstraintLayout Flow helper and a ListView. bind looks up the four children in field order and
 * either builds the binding or throws an exception naming the first missing id. Both inflate
 * overloads end in bind.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.pelsatro.R;

public final class PrintFormDialog54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonPrint;

    @NonNull
    public final MaterialButton buttonSent;

    /**
     * The Flow helper is a View subclass, so it is found and required like the other children;
     * removing it from the layout makes bind throw.
     */
    @NonNull
    public final Flow flow1;

    @NonNull
    public final ListView listForms;

    private PrintFormDialog54Binding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton buttonPrint, @NonNull MaterialButton buttonSent,
            @NonNull Flow flow1, @NonNull ListView listForms) {
        this.rootView = rootView;
        this.buttonPrint = buttonPrint;
        this.buttonSent = buttonSent;
        this.flow1 = flow1;
        this.listForms = listForms;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PrintFormDialog54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PrintFormDialog54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.print_form_dialog_54, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException before any binding exists.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PrintFormDialog54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.buttonPrint;
            MaterialButton buttonPrint = ViewBindings.findChildViewById(rootView, id);
            if (buttonPrint == null) {
                break missingId;
            }

            id = R.id.buttonSent;
            MaterialButton buttonSent = ViewBindings.findChildViewById(rootView, id);
            if (buttonSent == null) {
                break missingId;
            }

            // Flow is checked after both buttons and before the list. When several views are
            // missing only the first in this order is reported; for example, with flow1 and
            // listForms both absent the message names flow1.
            id = R.id.flow1;
            Flow flow1 = ViewBindings.findChildViewById(rootView, id);
            if (flow1 == null) {
                break missingId;
            }

            id = R.id.listForms;
            ListView listForms = ViewBindings.findChildViewById(rootView, id);
            if (listForms == null) {
                break missingId;
            }

            return new PrintFormDialog54Binding((LinearLayout) rootView, buttonPrint, buttonSent,
                    flow1, listForms);
        }
        // Only a break reaches this point, so id holds the id of the failing lookup, which is
        // turned into a readable resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
