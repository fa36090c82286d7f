/*
 * Binds the good_row_large_54 layout to typed fields: four LinearLayouts, a check box, a
 * MaterialCardView and eight TextViews. Creation runs from either inflate overload into bind. bind
 * checks that each required child is present before the private constructor stores them. The
 * binding keeps these references as final fields and exposes the row root through getRoot. Nothing
 * here changes the views; callers fill and style them through the public fields.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

/**
 * Cannot be constructed directly; bind is the only path, so any instance a caller holds has all
 * fourteen child references set.
 */
public final class GoodRowLarge54Binding implements ViewBinding {
    /**
     * The view bind was called with, held privately and returned unchanged by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Found through R.id.card_row, not an id spelled like the field, so renaming the XML id means
     * changing the lookup in bind.
     */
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
     * Receives views already checked for null in bind; it only copies them into the final fields.
     */
    private GoodRowLarge54Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardRow,
            @NonNull CheckBox checkMark, @NonNull MaterialCardView clickableItem,
            @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
            @NonNull LinearLayout layoutWide, @NonNull TextView textCell1,
            @NonNull TextView textCell2, @NonNull TextView textCell3, @NonNull TextView textCell4,
            @NonNull TextView textCell5, @NonNull TextView textCell6, @NonNull TextView textCell7,
            @NonNull TextView textTitle) {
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

    /**
     * Returns the LinearLayout given to bind, narrowed from the View type that ViewBinding
     * declares.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating with no parent and no attachment; the caller then adds getRoot to a
     * container itself.
     */
    @NonNull
    public static GoodRowLarge54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GoodRowLarge54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching, because a true value would make inflate
        // return the parent and bind would then look for the children under the wrong view.
        View root = inflater.inflate(R.layout.good_row_large_54, parent, false);
        // Attaching by hand keeps the row as bind's input. A null parent combined with
        // attachToParent true throws a NullPointerException here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves the fourteen children in field order, starting with card_row. The first null lookup
     * ends the block and leads to a NullPointerException naming that id. For example, if only
     * layoutWide is absent, the first five lookups succeed and the message names layoutWide.
     */
    @NonNull
    public static GoodRowLarge54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // Setting id before each lookup is what lets the code after the block report which
            // view was absent.
            id = R.id.card_row;
            LinearLayout cardRow = ViewBindings.findChildViewById(rootView, id);
            if (cardRow == null) {
                break missingId;
            }

            id = R.id.checkMark;
            CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
            if (checkMark == null) {
                break missingId;
            }

            id = R.id.clickableItem;
            MaterialCardView clickableItem = ViewBindings.findChildViewById(rootView, id);
            if (clickableItem == null) {
                break missingId;
            }

            id = R.id.layout1;
            LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
            if (layout1 == null) {
                break missingId;
            }

            id = R.id.layoutTitle;
            LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
            if (layoutTitle == null) {
                break missingId;
            }

            id = R.id.layoutWide;
            LinearLayout layoutWide = ViewBindings.findChildViewById(rootView, id);
            if (layoutWide == null) {
                break missingId;
            }

            id = R.id.textCell1;
            TextView textCell1 = ViewBindings.findChildViewById(rootView, id);
            if (textCell1 == null) {
                break missingId;
            }

            id = R.id.textCell2;
            TextView textCell2 = ViewBindings.findChildViewById(rootView, id);
            if (textCell2 == null) {
                break missingId;
            }

            id = R.id.textCell3;
            TextView textCell3 = ViewBindings.findChildViewById(rootView, id);
            if (textCell3 == null) {
                break missingId;
            }

            id = R.id.textCell4;
            TextView textCell4 = ViewBindings.findChildViewById(rootView, id);
            if (textCell4 == null) {
                break missingId;
            }

            id = R.id.textCell5;
            TextView textCell5 = ViewBindings.findChildViewById(rootView, id);
            if (textCell5 == null) {
                break missingId;
            }

            id = R.id.textCell6;
            TextView textCell6 = ViewBindings.findChildViewById(rootView, id);
            if (textCell6 == null) {
                break missingId;
            }

            id = R.id.textCell7;
            TextView textCell7 = ViewBindings.findChildViewById(rootView, id);
            if (textCell7 == null) {
                break missingId;
            }

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            // Reached only after every lookup returned a view. The cast assumes the row root is a
            // LinearLayout; any other root throws ClassCastException.
            return new GoodRowLarge54Binding((LinearLayout) rootView, cardRow, checkMark, clickableItem,
                    layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3, textCell4, textCell5,
                    textCell6, textCell7, textTitle);
        }
        // Converts the last attempted id into a readable resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
