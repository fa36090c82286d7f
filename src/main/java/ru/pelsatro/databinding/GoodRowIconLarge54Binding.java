/*
 * Gives typed access to the views of the good_row_icon_large_54 layout: a check box, a
 * MaterialCardView, an AsyncImageView, three LinearLayouts and eight TextViews, so callers need no
 * id lookups of their own. Both inflate methods build the view tree and pass its root to bind.
 * bind resolves every required child by id and only then builds the binding through the private
 * constructor. bind can also be called on its own for a tree inflated elsewhere. A binding only
 * holds final references: it never inflates again, and getRoot returns the same LinearLayout the
 * lookups started from.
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

import ru.drarilix.multiversion.photo.AsyncImageView;
import ru.pelsatro.R;

/**
 * Instances come only from bind, because the constructor is private, so every public field is
 * non-null from the moment a caller receives the binding.
 */
public final class GoodRowIconLarge54Binding implements ViewBinding {
    /**
     * Private, so callers reach it only through getRoot; bind casts it to LinearLayout, which
     * fixes the root type this class accepts.
     */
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

    /**
     * Called only at the end of bind, after every argument has been found, so no field is ever
     * left unset or null.
     */
    private GoodRowIconLarge54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
            @NonNull MaterialCardView clickableItem, @NonNull AsyncImageView imagePhoto,
            @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
            @NonNull LinearLayout layoutWide, @NonNull TextView textCell1,
            @NonNull TextView textCell2, @NonNull TextView textCell3, @NonNull TextView textCell4,
            @NonNull TextView textCell5, @NonNull TextView textCell6, @NonNull TextView textCell7,
            @NonNull TextView textTitle) {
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

    /**
     * Narrows the View return type of ViewBinding to LinearLayout, so callers get the concrete
     * root type without a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's XML layout_ attributes are not resolved against any
     * container; use the three-argument form when the target parent is known.
     */
    @NonNull
    public static GoodRowIconLarge54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GoodRowIconLarge54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attachToRoot false, so the inflater can build layout params
        // for that parent while the row stays detached. With true the inflater would return the
        // parent instead of the row, and bind would search the wrong tree.
        View root = inflater.inflate(R.layout.good_row_icon_large_54, parent, false);
        // If attachToParent is true, parent must not be null, or addView throws a
        // NullPointerException before bind runs.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up fourteen children in a fixed order and stops at the first one absent. For example,
     * if checkMark and clickableItem are found but imagePhoto is not, id still holds
     * R.id.imagePhoto when the block is left. The exception message then ends with a name of the
     * form package:id/imagePhoto.
     */
    @NonNull
    public static GoodRowIconLarge54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // Each step stores id before its lookup, so a failed lookup leaves its own id for the
            // error message below.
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

            id = R.id.imagePhoto;
            AsyncImageView imagePhoto = ViewBindings.findChildViewById(rootView, id);
            if (imagePhoto == null) {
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

            // Reached only when all fourteen lookups succeeded; a root that is not a LinearLayout
            // throws ClassCastException here rather than at the lookups.
            return new GoodRowIconLarge54Binding((LinearLayout) rootView, checkMark, clickableItem,
                    imagePhoto, layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3,
                    textCell4, textCell5, textCell6, textCell7, textTitle);
        }
        // getResourceName maps the numeric id back to its resource name, so the error names the
        // view instead of an integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
