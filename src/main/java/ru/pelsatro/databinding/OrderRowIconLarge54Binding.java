/*
 * Holds typed references to the views of the order_row_icon_large_54 layout, whose root is a
 * LinearLayout, so row code can reach a check box, a Material card, an AsyncImageView, three
 * LinearLayout containers and eight text views without repeated lookups. Either inflate overload
 * creates the layout and hands the root to bind. bind can also be called directly on a view
 * already inflated from that layout. bind finds every child by ID and only then calls the private
 * constructor, so an instance exists only when all fourteen children were found. Every public
 * field is therefore set once and never reassigned.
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

import ru.drarilix.multiversion.photo.AsyncImageView;
import ru.pelsatro.R;

public final class OrderRowIconLarge54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox checkMark;

    @NonNull
    public final MaterialCardView clickableItem;

    @NonNull
    public final AsyncImageView imagePhoto;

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

    private OrderRowIconLarge54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
        @NonNull MaterialCardView clickableItem, @NonNull AsyncImageView imagePhoto,
        @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
        @NonNull LinearLayout layoutWide, @NonNull TextView textCell1, @NonNull TextView textCell2,
        @NonNull TextView textCell3, @NonNull TextView textCell4, @NonNull TextView textCell5,
        @NonNull TextView textCell6, @NonNull TextView textCell7, @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.checkMark = checkMark;
        this.clickableItem = clickableItem;
        this.imagePhoto = imagePhoto;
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
    public static OrderRowIconLarge54Binding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached. The caller must add getRoot() to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OrderRowIconLarge54Binding inflate(LayoutInflater inflater, ViewGroup parent,
        boolean attachToParent) {
        // attachToRoot is always false here. A non-null parent only supplies layout params for the
        // root. Attaching is left to the addView below, because inflating with attachToRoot true
        // would return the parent rather than the inflated root that bind needs.
        View root = inflater.inflate(R.layout.order_row_icon_large_54, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OrderRowIconLarge54Binding bind(View view) {
        // Holds the ID of the lookup in progress. When a lookup fails, the break leaves it set to
        // that view's ID for the error message.
        int id;
        // The lookups run in this fixed order. The first one that returns null breaks out of the
        // block, skipping the remaining lookups and the return.
        missingId: {
            id = R.id.checkMark;
            // findChildViewById searches beneath view, not the root itself. A child with the right
            // ID but a different class fails the generic assignment with ClassCastException rather
            // than yielding null.
            CheckBox checkMark = ViewBindings.findChildViewById(view, id);
            if (checkMark == null) {
                break missingId;
            }

            id = R.id.clickableItem;
            MaterialCardView clickableItem = ViewBindings.findChildViewById(view, id);
            if (clickableItem == null) {
                break missingId;
            }

            id = R.id.imagePhoto;
            AsyncImageView imagePhoto = ViewBindings.findChildViewById(view, id);
            if (imagePhoto == null) {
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

            // The cast assumes the layout root is a LinearLayout. Any other root type throws
            // ClassCastException here, after all lookups have succeeded.
            return new OrderRowIconLarge54Binding((LinearLayout) view, checkMark, clickableItem,
                imagePhoto, layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3,
                textCell4, textCell5, textCell6, textCell7, textTitle);
        }
        // Example: if textCell3 is absent, the block exits with id still R.id.textCell3.
        // getResourceName turns it into the full package:type/entry name, so the exception names
        // textCell3 and no later view is checked.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
