/*
 * Binds the order_row_thumb_54 layout, whose LinearLayout root holds a MaterialButton, a check
 * box, a Material card, a ViewPager2 and four text views, to typed public fields. The inflate
 * overloads create the tree and call bind. bind resolves all eight children in a fixed order and
 * constructs the binding only when none is missing, otherwise throwing with the missing ID's name.
 * Fields are final and non-null once an instance exists.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class OrderRowThumb54Binding implements ViewBinding {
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
     * Only bind calls this, after confirming each view exists.
     */
    private OrderRowThumb54Binding(@NonNull LinearLayout rootView,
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
    public static OrderRowThumb54Binding inflate(LayoutInflater inflater) {
        // Passes no parent, so the caller must attach getRoot() and the root gets no container
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OrderRowThumb54Binding inflate(LayoutInflater inflater, ViewGroup parent,
        boolean attachToParent) {
        // Always inflates detached so the inflated root, not the parent, reaches bind. A given
        // parent only supplies layout params.
        View root = inflater.inflate(R.layout.order_row_thumb_54, parent, false);
        // Requires a non-null parent when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OrderRowThumb54Binding bind(View view) {
        // Left holding the ID whose lookup failed when the block is exited by break.
        int id;
        // The first null lookup ends the block, so later views are not searched and the exception
        // names only that first missing one.
        missingId: {
            id = R.id.buttonPreview;
            // Searches the root's descendants. A matching ID on a view of another class throws
            // ClassCastException rather than returning null.
            MaterialButton buttonPreview = ViewBindings.findChildViewById(view, id);
            if (buttonPreview == null) {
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

            id = R.id.pagerPhoto;
            ViewPager2 pagerPhoto = ViewBindings.findChildViewById(view, id);
            if (pagerPhoto == null) {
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

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(view, id);
            if (textTitle == null) {
                break missingId;
            }

            // Requires the layout root to be a LinearLayout, otherwise the cast throws after all
            // lookups passed.
            return new OrderRowThumb54Binding((LinearLayout) view, buttonPreview, checkMark,
                clickableItem, pagerPhoto, textCell2, textCell3, textCell4, textTitle);
        }
        // Example: if pagerPhoto is missing, id is R.id.pagerPhoto here, and the exception text
        // ends with its full resource name.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
