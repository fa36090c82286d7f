/*
 * Binds the order_row_large_54 layout, whose root is a LinearLayout, to fields for a card_row
 * container, a check box, a Material card, two further titled or wide containers, a layout1
 * container and eight text views. inflate builds the view tree and passes its root to bind. bind
 * resolves all fourteen children by ID before constructing the object, so a returned binding never
 * holds a null view. A layout missing any of these IDs fails at bind time with the missing name,
 * not later at first use.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class OrderRowLarge54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout cardRow;

    @NonNull
    public final CheckBox checkMark;

    @NonNull
    public final MaterialCardView clickableItem;

    @NonNull
    public final LinearLayout layout1;

    @NonNull
    public final LinearLayout layoutTitle;

    @NonNull
    public final LinearLayout layoutWide;

    @NonNull
    public final TextView textCell1;

    @NonNull
    public final TextView textCell2;

    @NonNull
    public final TextView textCell3;

    @NonNull
    public final TextView textCell4;

    @NonNull
    public final TextView textCell5;

    @NonNull
    public final TextView textCell6;

    @NonNull
    public final TextView textCell7;

    @NonNull
    public final TextView textTitle;

    /**
     * Private so that instances come only from bind, which has already checked each argument for
     * null.
     */
    private OrderRowLarge54Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardRow,
        @NonNull CheckBox checkMark, @NonNull MaterialCardView clickableItem,
        @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
        @NonNull LinearLayout layoutWide, @NonNull TextView textCell1, @NonNull TextView textCell2,
        @NonNull TextView textCell3, @NonNull TextView textCell4, @NonNull TextView textCell5,
        @NonNull TextView textCell6, @NonNull TextView textCell7, @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.cardRow = cardRow;
        this.checkMark = checkMark;
        this.clickableItem = clickableItem;
        this.layout1 = layout1;
        this.layoutTitle = layoutTitle;
        this.layoutWide = layoutWide;
        this.textCell1 = textCell1;
        this.textCell2 = textCell2;
        this.textCell3 = textCell3;
        this.textCell4 = textCell4;
        this.textCell5 = textCell5;
        this.textCell6 = textCell6;
        this.textCell7 = textCell7;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OrderRowLarge54Binding inflate(LayoutInflater inflater) {
        // The no-parent form: the root receives no container layout params and stays detached
        // until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OrderRowLarge54Binding inflate(LayoutInflater inflater, ViewGroup parent,
        boolean attachToParent) {
        // Inflates detached even when attachToParent is true, so the inflated root and not the
        // parent is returned. The parent, when given, only shapes the root's layout params.
        View root = inflater.inflate(R.layout.order_row_large_54, parent, false);
        // With attachToParent true, a null parent throws at addView. With false, parent may be
        // null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OrderRowLarge54Binding bind(View view) {
        // Records the ID currently being resolved, so that after a break it identifies exactly
        // which view was missing.
        int id;
        // Any lookup that returns null jumps past the return to the throw below. Views are checked
        // in declaration order, starting with card_row.
        missingId: {
            id = R.id.card_row;
            // Each search covers the descendants of view. A view of the wrong class under a
            // matching ID throws ClassCastException instead of reaching the null check.
            LinearLayout cardRow = ViewBindings.findChildViewById(view, id);
            if (cardRow == null) {
                break missingId;
            }

            id = R.id.checkMark;
            CheckBox checkMark = ViewBindings.findChildViewById(view, id);
            if (checkMark == null) {
                break missingId;
            }

            id = R.id.clickableItem;
            MaterialCardView clickableItem = ViewBindings.findChildViewById(view, id);
            if (clickableItem == null) {
                break missingId;
            }

            id = R.id.layout1;
            LinearLayout layout1 = ViewBindings.findChildViewById(view, id);
            if (layout1 == null) {
                break missingId;
            }

            id = R.id.layoutTitle;
            LinearLayout layoutTitle = ViewBindings.findChildViewById(view, id);
            if (layoutTitle == null) {
                break missingId;
            }

            id = R.id.layoutWide;
            LinearLayout layoutWide = ViewBindings.findChildViewById(view, id);
            if (layoutWide == null) {
                break missingId;
            }

            id = R.id.textCell1;
            TextView textCell1 = ViewBindings.findChildViewById(view, id);
            if (textCell1 == null) {
                break missingId;
            }

            id = R.id.textCell2;
            TextView textCell2 = ViewBindings.findChildViewById(view, id);
            if (textCell2 == null) {
                break missingId;
            }

            id = R.id.textCell3;
            TextView textCell3 = ViewBindings.findChildViewById(view, id);
            if (textCell3 == null) {
                break missingId;
            }

            id = R.id.textCell4;
            TextView textCell4 = ViewBindings.findChildViewById(view, id);
            if (textCell4 == null) {
                break missingId;
            }

            id = R.id.textCell5;
            TextView textCell5 = ViewBindings.findChildViewById(view, id);
            if (textCell5 == null) {
                break missingId;
            }

            id = R.id.textCell6;
            TextView textCell6 = ViewBindings.findChildViewById(view, id);
            if (textCell6 == null) {
                break missingId;
            }

            id = R.id.textCell7;
            TextView textCell7 = ViewBindings.findChildViewById(view, id);
            if (textCell7 == null) {
                break missingId;
            }

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(view, id);
            if (textTitle == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups succeeded. The cast requires the layout root
            // to be a LinearLayout.
            return new OrderRowLarge54Binding((LinearLayout) view, cardRow, checkMark, clickableItem,
                layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3, textCell4,
                textCell5, textCell6, textCell7, textTitle);
        }
        // Example: a layout with card_row and checkMark but no clickableItem stops at the third
        // lookup. id is then R.id.clickableItem, and the message ends with its full resource name.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
