/*
 * Binds the good_unit_54 layout, which pairs five TableRows with six TextViews, to typed fields.
 * The inflate methods build the tree and call bind. bind resolves all eleven children by id and
 * constructs the binding only when every one is present. Callers reach a row through its field,
 * for example to change its visibility, and the matching text through the TextView field; getRoot
 * returns the outer LinearLayout.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

/**
 * The constructor is private, so bind is the only source of instances and all eleven fields are
 * set whenever a binding exists.
 */
public final class GoodUnit54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TableRow rowBarcode;

    @NonNull
    public final TableRow rowCoef;

    @NonNull
    public final TableRow rowPrice;

    @NonNull
    public final TableRow rowRest;

    /**
     * The TableRow fields are separate from the TextViews, so a whole row and its text can be
     * handled independently.
     */
    @NonNull
    public final TableRow rowWeight;

    @NonNull
    public final TextView textBarcode;

    @NonNull
    public final TextView textCoef;

    @NonNull
    public final TextView textPrice;

    @NonNull
    public final TextView textRest;

    @NonNull
    public final TextView textUnitDescr;

    @NonNull
    public final TextView textWeight;

    /**
     * Invoked only from bind with references already checked for null.
     */
    private GoodUnit54Binding(@NonNull LinearLayout rootView, @NonNull TableRow rowBarcode,
            @NonNull TableRow rowCoef, @NonNull TableRow rowPrice, @NonNull TableRow rowRest,
            @NonNull TableRow rowWeight, @NonNull TextView textBarcode, @NonNull TextView textCoef,
            @NonNull TextView textPrice, @NonNull TextView textRest, @NonNull TextView textUnitDescr,
            @NonNull TextView textWeight) {
        this.rootView = rootView;
        this.rowBarcode = rowBarcode;
        this.rowCoef = rowCoef;
        this.rowPrice = rowPrice;
        this.rowRest = rowRest;
        this.rowWeight = rowWeight;
        this.textBarcode = textBarcode;
        this.textCoef = textCoef;
        this.textPrice = textPrice;
        this.textRest = textRest;
        this.textUnitDescr = textUnitDescr;
        this.textWeight = textWeight;
    }

    /**
     * Returns the LinearLayout passed to bind, narrowed from the View type of ViewBinding.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached with no parent; the root's layout_ attributes are not applied until the
     * caller attaches it.
     */
    @NonNull
    public static GoodUnit54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GoodUnit54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the unit view itself rather than the parent;
        // bind must search this view for its children.
        View root = inflater.inflate(R.layout.good_unit_54, parent, false);
        // Requires a non-null parent when attachToParent is true, otherwise addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the five TableRows and then the six TextViews, eleven in all, stopping at the first
     * that is absent. For example, if all rows exist but textCoef does not, the break happens at
     * the seventh lookup and the message names textCoef.
     */
    @NonNull
    public static GoodUnit54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // Assigning id before every lookup is what carries the missing id out of the block.
            id = R.id.rowBarcode;
            TableRow rowBarcode = ViewBindings.findChildViewById(rootView, id);
            if (rowBarcode == null) {
                break missingId;
            }

            id = R.id.rowCoef;
            TableRow rowCoef = ViewBindings.findChildViewById(rootView, id);
            if (rowCoef == null) {
                break missingId;
            }

            id = R.id.rowPrice;
            TableRow rowPrice = ViewBindings.findChildViewById(rootView, id);
            if (rowPrice == null) {
                break missingId;
            }

            id = R.id.rowRest;
            TableRow rowRest = ViewBindings.findChildViewById(rootView, id);
            if (rowRest == null) {
                break missingId;
            }

            id = R.id.rowWeight;
            TableRow rowWeight = ViewBindings.findChildViewById(rootView, id);
            if (rowWeight == null) {
                break missingId;
            }

            id = R.id.textBarcode;
            TextView textBarcode = ViewBindings.findChildViewById(rootView, id);
            if (textBarcode == null) {
                break missingId;
            }

            id = R.id.textCoef;
            TextView textCoef = ViewBindings.findChildViewById(rootView, id);
            if (textCoef == null) {
                break missingId;
            }

            id = R.id.textPrice;
            TextView textPrice = ViewBindings.findChildViewById(rootView, id);
            if (textPrice == null) {
                break missingId;
            }

            id = R.id.textRest;
            TextView textRest = ViewBindings.findChildViewById(rootView, id);
            if (textRest == null) {
                break missingId;
            }

            id = R.id.textUnitDescr;
            TextView textUnitDescr = ViewBindings.findChildViewById(rootView, id);
            if (textUnitDescr == null) {
                break missingId;
            }

            id = R.id.textWeight;
            TextView textWeight = ViewBindings.findChildViewById(rootView, id);
            if (textWeight == null) {
                break missingId;
            }

            // Reached only if every lookup succeeded; a root that is not a LinearLayout throws
            // ClassCastException here.
            return new GoodUnit54Binding((LinearLayout) rootView, rowBarcode, rowCoef, rowPrice,
                    rowRest, rowWeight, textBarcode, textCoef, textPrice, textRest, textUnitDescr,
                    textWeight);
        }
        // Resolves the resource name of the id still stored in id, so the thrown message names the
        // absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
