/*
 * Wraps the good_row_thumbs_54 layout in typed fields: a MaterialButton, a check box, a
 * MaterialCardView, a ViewPager2 and four TextViews. The inflate overloads create the tree and
 * delegate to bind. bind requires all eight children before the private constructor stores them.
 * getRoot hands back the LinearLayout root bind received.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

/**
 * Only bind creates instances, so each of the eight public fields is guaranteed non-null.
 */
public final class GoodRowThumbs54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonPreview;

    @NonNull
    public final CheckBox checkMark;

    @NonNull
    public final MaterialCardView clickableItem;

    @NonNull
    public final ViewPager2 pagerPhoto;

    @NonNull
    public final TextView textCell2;

    @NonNull
    public final TextView textCell3;

    @NonNull
    public final TextView textCell4;

    @NonNull
    public final TextView textTitle;

    /**
     * Called from bind alone, with arguments already checked for null.
     */
    private GoodRowThumbs54Binding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton buttonPreview, @NonNull CheckBox checkMark,
            @NonNull MaterialCardView clickableItem, @NonNull ViewPager2 pagerPhoto,
            @NonNull TextView textCell2, @NonNull TextView textCell3, @NonNull TextView textCell4,
            @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.buttonPreview = buttonPreview;
        this.checkMark = checkMark;
        this.clickableItem = clickableItem;
        this.pagerPhoto = pagerPhoto;
        this.textCell2 = textCell2;
        this.textCell3 = textCell3;
        this.textCell4 = textCell4;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GoodRowThumbs54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent, since addView is called on it directly.
     */
    @NonNull
    public static GoodRowThumbs54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false and adding the view afterwards means bind always gets
        // the row root, never the parent container.
        View root = inflater.inflate(R.layout.good_row_thumbs_54, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks eight ids in order: buttonPreview, checkMark, clickableItem, pagerPhoto, textCell2,
     * textCell3, textCell4 and textTitle. The first absent one ends the block. If, say, pagerPhoto
     * is missing, id is R.id.pagerPhoto and the exception names it.
     */
    @NonNull
    public static GoodRowThumbs54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // id is assigned before each lookup so the failing lookup's id survives the break.
            id = R.id.buttonPreview;
            MaterialButton buttonPreview = ViewBindings.findChildViewById(rootView, id);
            if (buttonPreview == null) {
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

            id = R.id.pagerPhoto;
            ViewPager2 pagerPhoto = ViewBindings.findChildViewById(rootView, id);
            if (pagerPhoto == null) {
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

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            // Runs only when all eight lookups succeeded; a root that is not a LinearLayout throws
            // ClassCastException here.
            return new GoodRowThumbs54Binding((LinearLayout) rootView, buttonPreview, checkMark,
                    clickableItem, pagerPhoto, textCell2, textCell3, textCell4, textTitle);
        }
        // Turns the numeric id into its resource name so the exception identifies the missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
