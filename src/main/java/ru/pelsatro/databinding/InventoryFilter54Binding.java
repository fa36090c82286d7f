/*
 * Binds the inventory_filter_54 layout, a ScrollView holding four CheckBoxes and a TextView, so
 * callers can read and set the check states through fields. bind finds the five children in order
 * and either builds the binding or throws a NullPointerException naming the first absent id. Both
 * inflate methods go through bind.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class InventoryFilter54Binding implements ViewBinding {
    /**
     * The ScrollView root, returned typed by getRoot; unlike the other fields it is not looked up
     * but cast from the view passed to bind.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final CheckBox checkChannel;

    @NonNull
    public final CheckBox checkColored;

    @NonNull
    public final CheckBox checkPresent;

    @NonNull
    public final CheckBox checkSave;

    @NonNull
    public final TextView labelSave;

    /**
     * Four CheckBox parameters in a row: the order must match the call in bind, since swapping two
     * would still compile and bind the wrong boxes.
     */
    private InventoryFilter54Binding(@NonNull ScrollView rootView, @NonNull CheckBox checkChannel,
            @NonNull CheckBox checkColored, @NonNull CheckBox checkPresent,
            @NonNull CheckBox checkSave, @NonNull TextView labelSave) {
        this.rootView = rootView;
        this.checkChannel = checkChannel;
        this.checkColored = checkColored;
        this.checkPresent = checkPresent;
        this.checkSave = checkSave;
        this.labelSave = labelSave;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static InventoryFilter54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InventoryFilter54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Layout params come from parent when one is given; attachment is left to addView below,
        // which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.inventory_filter_54, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InventoryFilter54Binding bind(@NonNull View rootView) {
        // Set before each lookup so the throw below can name the view that was missing.
        int id;
        missingId: {
            id = R.id.checkChannel;
            CheckBox checkChannel = ViewBindings.findChildViewById(rootView, id);
            if (checkChannel == null) {
                break missingId;
            }

            id = R.id.checkColored;
            CheckBox checkColored = ViewBindings.findChildViewById(rootView, id);
            if (checkColored == null) {
                break missingId;
            }

            id = R.id.checkPresent;
            CheckBox checkPresent = ViewBindings.findChildViewById(rootView, id);
            if (checkPresent == null) {
                break missingId;
            }

            id = R.id.checkSave;
            CheckBox checkSave = ViewBindings.findChildViewById(rootView, id);
            if (checkSave == null) {
                break missingId;
            }

            id = R.id.labelSave;
            TextView labelSave = ViewBindings.findChildViewById(rootView, id);
            if (labelSave == null) {
                break missingId;
            }

            // The ScrollView cast comes after all five lookups, so a missing child is reported
            // before a wrong root type would raise ClassCastException.
            return new InventoryFilter54Binding((ScrollView) rootView, checkChannel, checkColored,
                    checkPresent, checkSave, labelSave);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
