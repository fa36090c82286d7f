/*
 * Wraps the goods_54 layout: it inflates the layout or takes an already inflated view, finds nine
 * child views by id and keeps them in final fields. Callers then reach the toolbar, buttons,
 * barcode widget, filter bar and goods list without repeated lookups. Both inflate methods end in
 * bind, the one place that checks every view is present. An instance therefore exists only when
 * all nine were found; otherwise bind throws before construction.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.GoodGroupWidget;

public final class Goods54Binding implements ViewBinding {
    /**
     * The layout's top view, returned by getRoot; it is the same object passed to bind, cast to
     * ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button buttonCancel;

    @NonNull
    public final MaterialButton buttonFilter;

    @NonNull
    public final Button buttonOK;

    @NonNull
    public final HiddenScannerWidget layoutBarcode;

    @NonNull
    public final FrameLayout layoutButtons;

    @NonNull
    public final LinearLayout layoutFilterBar;

    @NonNull
    public final RecyclerView listGoods;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final GoodGroupWidget widgetFilter;

    /**
     * Private, so instances come only from bind, which passes each argument only after checking it
     * is non-null.
     */
    private Goods54Binding(@NonNull ConstraintLayout rootView, @NonNull Button buttonCancel,
            @NonNull MaterialButton buttonFilter, @NonNull Button buttonOK,
            @NonNull HiddenScannerWidget layoutBarcode, @NonNull FrameLayout layoutButtons,
            @NonNull LinearLayout layoutFilterBar, @NonNull RecyclerView listGoods,
            @NonNull MaterialToolbar toolbar, @NonNull GoodGroupWidget widgetFilter) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonFilter = buttonFilter;
        this.buttonOK = buttonOK;
        this.layoutBarcode = layoutBarcode;
        this.layoutButtons = layoutButtons;
        this.layoutFilterBar = layoutFilterBar;
        this.listGoods = listGoods;
        this.toolbar = toolbar;
        this.widgetFilter = widgetFilter;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Goods54Binding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Goods54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params from the parent while
        // leaving attachment to the step below; with a null parent no params are built.
        View root = inflater.inflate(R.layout.goods_54, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Goods54Binding bind(@NonNull View rootView) {
        // Holds the id of the view being searched for; it is set before each lookup so that, after
        // a break, it names the view that was not found.
        int id;
        // Each lookup breaks out of this labeled block on null, skipping the return; because the
        // checks run in this order, with several views absent the error names the first,
        // buttonCancel before buttonFilter and so on.
        missingId: {
            id = R.id.buttonCancel;
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonFilter;
            MaterialButton buttonFilter = ViewBindings.findChildViewById(rootView, id);
            if (buttonFilter == null) {
                break missingId;
            }

            id = R.id.buttonOK;
            Button buttonOK = ViewBindings.findChildViewById(rootView, id);
            if (buttonOK == null) {
                break missingId;
            }

            id = R.id.layoutBarcode;
            HiddenScannerWidget layoutBarcode = ViewBindings.findChildViewById(rootView, id);
            if (layoutBarcode == null) {
                break missingId;
            }

            id = R.id.layoutButtons;
            FrameLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
            if (layoutButtons == null) {
                break missingId;
            }

            id = R.id.layoutFilterBar;
            LinearLayout layoutFilterBar = ViewBindings.findChildViewById(rootView, id);
            if (layoutFilterBar == null) {
                break missingId;
            }

            id = R.id.listGoods;
            RecyclerView listGoods = ViewBindings.findChildViewById(rootView, id);
            if (listGoods == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.widgetFilter;
            GoodGroupWidget widgetFilter = ViewBindings.findChildViewById(rootView, id);
            if (widgetFilter == null) {
                break missingId;
            }

            // The root cast comes after all lookups, so a missing child is reported before a root
            // of the wrong type would raise ClassCastException.
            return new Goods54Binding((ConstraintLayout) rootView, buttonCancel, buttonFilter,
                    buttonOK, layoutBarcode, layoutButtons, layoutFilterBar, listGoods, toolbar,
                    widgetFilter);
        }
        // Reached only through a break; getResourceName turns the numeric id into its
        // package-qualified resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
