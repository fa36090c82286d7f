/*
 * Binds the views of the unload_55 layout, whose root is a TabHost, to typed final fields so
 * callers reach each child without repeated lookups. Callers either inflate the layout through one
 * of the inflate overloads, which hand the new root to bind, or pass an existing root straight to
 * bind. bind looks up every required child by ID in a fixed order and builds the binding only once
 * all of them are found. The first absent ID ends the search with a NullPointerException naming
 * that resource. A built instance keeps the same view references for its whole life, and getRoot
 * returns the tab host under which they were found.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.dbwidgets.AnketaWidget;
import ru.pelsatro.dbwidgets.BiDirectionalScrollLayout;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.ScrollViewWithHeader;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.belrorex.R;

/**
 * Instances come only from bind, because the constructor is private, so every public field of a
 * built binding refers to a view that was found. The fields are final; if the layout is inflated
 * again, a new binding is needed to reach the new views.
 */
public final class Unload55Binding implements ViewBinding {
    @NonNull
    private final TabHost rootView;

    @NonNull
    public final RecyclerView GoodsView;

    @NonNull
    public final DateWidget TextDocDate;

    @NonNull
    public final AnketaWidget anketaMain;

    @NonNull
    public final MaterialButton buttonBackgroundSend;

    @NonNull
    public final MaterialButton buttonFilter;

    @NonNull
    public final MaterialButton buttonSend;

    @NonNull
    public final MaterialButton buttonStopBackgroundSend;

    @NonNull
    public final Flow flow1;

    @NonNull
    public final HiddenScannerWidget layoutBarcode;

    @NonNull
    public final LinearLayout layoutFilterBar;

    /**
     * Uses a platform ID rather than an app ID, matching the android.R.id.tabcontent container
     * that TabHost looks up when it is set up.
     */
    @NonNull
    public final FrameLayout tabcontent;

    /**
     * The same object as rootView: bind fills it by casting the root itself rather than searching
     * for a child.
     */
    @NonNull
    public final TabHost tabhost;

    /**
     * Also found under a platform ID, android.R.id.tabs, which TabHost needs in order to host its
     * tab indicators.
     */
    @NonNull
    public final TabWidget tabs;

    @NonNull
    public final TextView textBackgroundSend;

    @NonNull
    public final TextView textCount;

    @NonNull
    public final TextView textDocNum;

    @NonNull
    public final TextView textTotalCount;

    @NonNull
    public final TextView textTotalSum;

    @NonNull
    public final TextView textTotalWeight;

    @NonNull
    public final ScrollView view1;

    @NonNull
    public final ScrollViewWithHeader view2;

    @NonNull
    public final ScrollView view3;

    @NonNull
    public final BiDirectionalScrollLayout view4;

    @NonNull
    public final ImageView viewFastCount;

    @NonNull
    public final CarouselPhotosWidget viewPhotos;

    @NonNull
    public final RequisitesWidget viewReq;

    @NonNull
    public final CategoriesWidget widgetCategories;

    @NonNull
    public final OutlinedTextWidget widgetComment;

    @NonNull
    public final GoodGroupWidget widgetFilter;

    @NonNull
    public final FirmWidget widgetFirmDestination;

    @NonNull
    public final FirmWidget widgetFirmSource;

    @NonNull
    public final CheckBoxWidget widgetPassable;

    @NonNull
    public final PriceTypeWidget widgetPriceType;

    @NonNull
    public final StorageWidget widgetStorageDestination;

    @NonNull
    public final StorageWidget widgetStorageSource;

    /**
     * Called only from bind, with arguments already checked to be non-null. Several parameters
     * share a type (four MaterialButtons, six TextViews, two FirmWidgets, two StorageWidgets), so
     * a change to this order that is not repeated in bind's call still compiles but wires the
     * wrong view to a field.
     */
    private Unload55Binding(@NonNull TabHost rootView, @NonNull RecyclerView GoodsView,
            @NonNull DateWidget TextDocDate, @NonNull AnketaWidget anketaMain,
            @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonFilter,
            @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
            @NonNull Flow flow1, @NonNull HiddenScannerWidget layoutBarcode,
            @NonNull LinearLayout layoutFilterBar, @NonNull FrameLayout tabcontent,
            @NonNull TabHost tabhost, @NonNull TabWidget tabs,
            @NonNull TextView textBackgroundSend, @NonNull TextView textCount,
            @NonNull TextView textDocNum, @NonNull TextView textTotalCount,
            @NonNull TextView textTotalSum, @NonNull TextView textTotalWeight,
            @NonNull ScrollView view1, @NonNull ScrollViewWithHeader view2, @NonNull ScrollView view3,
            @NonNull BiDirectionalScrollLayout view4, @NonNull ImageView viewFastCount,
            @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
            @NonNull CategoriesWidget widgetCategories, @NonNull OutlinedTextWidget widgetComment,
            @NonNull GoodGroupWidget widgetFilter, @NonNull FirmWidget widgetFirmDestination,
            @NonNull FirmWidget widgetFirmSource, @NonNull CheckBoxWidget widgetPassable,
            @NonNull PriceTypeWidget widgetPriceType,
            @NonNull StorageWidget widgetStorageDestination,
            @NonNull StorageWidget widgetStorageSource) {
        this.rootView = rootView;
        this.GoodsView = GoodsView;
        this.TextDocDate = TextDocDate;
        this.anketaMain = anketaMain;
        this.buttonBackgroundSend = buttonBackgroundSend;
        this.buttonFilter = buttonFilter;
        this.buttonSend = buttonSend;
        this.buttonStopBackgroundSend = buttonStopBackgroundSend;
        this.flow1 = flow1;
        this.layoutBarcode = layoutBarcode;
        this.layoutFilterBar = layoutFilterBar;
        this.tabcontent = tabcontent;
        this.tabhost = tabhost;
        this.tabs = tabs;
        this.textBackgroundSend = textBackgroundSend;
        this.textCount = textCount;
        this.textDocNum = textDocNum;
        this.textTotalCount = textTotalCount;
        this.textTotalSum = textTotalSum;
        this.textTotalWeight = textTotalWeight;
        this.view1 = view1;
        this.view2 = view2;
        this.view3 = view3;
        this.view4 = view4;
        this.viewFastCount = viewFastCount;
        this.viewPhotos = viewPhotos;
        this.viewReq = viewReq;
        this.widgetCategories = widgetCategories;
        this.widgetComment = widgetComment;
        this.widgetFilter = widgetFilter;
        this.widgetFirmDestination = widgetFirmDestination;
        this.widgetFirmSource = widgetFirmSource;
        this.widgetPassable = widgetPassable;
        this.widgetPriceType = widgetPriceType;
        this.widgetStorageDestination = widgetStorageDestination;
        this.widgetStorageSource = widgetStorageSource;
    }

    @Override
    @NonNull
    public TabHost getRoot() {
        return rootView;
    }

    @NonNull
    public static Unload55Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Unload55Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed but attachment is always false here, so the inflater can use the
        // parent to build the root's layout params without adding the root. Adding happens in the
        // next step. When attachToParent is true, parent must be non-null, because addView is then
        // called on it.
        View root = inflater.inflate(R.layout.unload_55, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attachment, so if a required view is missing, the exception is
        // thrown after the root has already been added to the parent.
        return bind(root);
    }

    @NonNull
    public static Unload55Binding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after a break it still holds the ID whose
        // lookup failed, which the throw below turns into a name.
        int id;
        // Each failed lookup breaks out of this block, skipping the return and landing on the
        // throw. Lookups stop at the first missing view, so only that one ID is reported even if
        // later ones are also absent.
        missingId: {
            id = R.id.GoodsView;
            // ViewBindings.findChildViewById searches the root's descendants and returns null
            // instead of throwing when nothing with this ID exists. Assigning the result to a
            // typed local casts it, so a view with the right ID but an incompatible class fails
            // with a ClassCastException rather than the missing-ID message.
            RecyclerView GoodsView = ViewBindings.findChildViewById(rootView, id);
            if (GoodsView == null) break missingId;

            id = R.id.TextDocDate;
            DateWidget TextDocDate = ViewBindings.findChildViewById(rootView, id);
            if (TextDocDate == null) break missingId;

            id = R.id.anketaMain;
            AnketaWidget anketaMain = ViewBindings.findChildViewById(rootView, id);
            if (anketaMain == null) break missingId;

            id = R.id.buttonBackgroundSend;
            MaterialButton buttonBackgroundSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonBackgroundSend == null) break missingId;

            id = R.id.buttonFilter;
            MaterialButton buttonFilter = ViewBindings.findChildViewById(rootView, id);
            if (buttonFilter == null) break missingId;

            id = R.id.buttonSend;
            MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonSend == null) break missingId;

            id = R.id.buttonStopBackgroundSend;
            MaterialButton buttonStopBackgroundSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonStopBackgroundSend == null) break missingId;

            id = R.id.flow1;
            Flow flow1 = ViewBindings.findChildViewById(rootView, id);
            if (flow1 == null) break missingId;

            id = R.id.layoutBarcode;
            HiddenScannerWidget layoutBarcode = ViewBindings.findChildViewById(rootView, id);
            if (layoutBarcode == null) break missingId;

            id = R.id.layoutFilterBar;
            LinearLayout layoutFilterBar = ViewBindings.findChildViewById(rootView, id);
            if (layoutFilterBar == null) break missingId;

            // tabcontent and tabs are looked up by android.R.id constants, so the layout must
            // declare them with @android:id names, not app IDs, or these checks fail.
            id = android.R.id.tabcontent;
            FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
            if (tabcontent == null) break missingId;

            // No lookup is done here because the child search does not match the root itself. The
            // cast requires the root to be a TabHost. Because it comes after the earlier lookups,
            // a root of another type with one of those views missing reports the missing ID, not a
            // ClassCastException.
            TabHost tabhost = (TabHost) rootView;

            id = android.R.id.tabs;
            TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) break missingId;

            id = R.id.textBackgroundSend;
            TextView textBackgroundSend = ViewBindings.findChildViewById(rootView, id);
            if (textBackgroundSend == null) break missingId;

            id = R.id.textCount;
            TextView textCount = ViewBindings.findChildViewById(rootView, id);
            if (textCount == null) break missingId;

            id = R.id.textDocNum;
            TextView textDocNum = ViewBindings.findChildViewById(rootView, id);
            if (textDocNum == null) break missingId;

            id = R.id.textTotalCount;
            TextView textTotalCount = ViewBindings.findChildViewById(rootView, id);
            if (textTotalCount == null) break missingId;

            id = R.id.textTotalSum;
            TextView textTotalSum = ViewBindings.findChildViewById(rootView, id);
            if (textTotalSum == null) break missingId;

            id = R.id.textTotalWeight;
            TextView textTotalWeight = ViewBindings.findChildViewById(rootView, id);
            if (textTotalWeight == null) break missingId;

            // view1 through view4 are four separate scroll containers of three different classes.
            // Each is found by its own ID, and the declared class must match the layout element
            // for the cast to succeed.
            id = R.id.view1;
            ScrollView view1 = ViewBindings.findChildViewById(rootView, id);
            if (view1 == null) break missingId;

            id = R.id.view2;
            ScrollViewWithHeader view2 = ViewBindings.findChildViewById(rootView, id);
            if (view2 == null) break missingId;

            id = R.id.view3;
            ScrollView view3 = ViewBindings.findChildViewById(rootView, id);
            if (view3 == null) break missingId;

            id = R.id.view4;
            BiDirectionalScrollLayout view4 = ViewBindings.findChildViewById(rootView, id);
            if (view4 == null) break missingId;

            id = R.id.viewFastCount;
            ImageView viewFastCount = ViewBindings.findChildViewById(rootView, id);
            if (viewFastCount == null) break missingId;

            id = R.id.viewPhotos;
            CarouselPhotosWidget viewPhotos = ViewBindings.findChildViewById(rootView, id);
            if (viewPhotos == null) break missingId;

            id = R.id.viewReq;
            RequisitesWidget viewReq = ViewBindings.findChildViewById(rootView, id);
            if (viewReq == null) break missingId;

            id = R.id.widgetCategories;
            CategoriesWidget widgetCategories = ViewBindings.findChildViewById(rootView, id);
            if (widgetCategories == null) break missingId;

            id = R.id.widgetComment;
            OutlinedTextWidget widgetComment = ViewBindings.findChildViewById(rootView, id);
            if (widgetComment == null) break missingId;

            id = R.id.widgetFilter;
            GoodGroupWidget widgetFilter = ViewBindings.findChildViewById(rootView, id);
            if (widgetFilter == null) break missingId;

            id = R.id.widgetFirmDestination;
            FirmWidget widgetFirmDestination = ViewBindings.findChildViewById(rootView, id);
            if (widgetFirmDestination == null) break missingId;

            id = R.id.widgetFirmSource;
            FirmWidget widgetFirmSource = ViewBindings.findChildViewById(rootView, id);
            if (widgetFirmSource == null) break missingId;

            id = R.id.widgetPassable;
            CheckBoxWidget widgetPassable = ViewBindings.findChildViewById(rootView, id);
            if (widgetPassable == null) break missingId;

            id = R.id.widgetPriceType;
            PriceTypeWidget widgetPriceType = ViewBindings.findChildViewById(rootView, id);
            if (widgetPriceType == null) break missingId;

            id = R.id.widgetStorageDestination;
            StorageWidget widgetStorageDestination = ViewBindings.findChildViewById(rootView, id);
            if (widgetStorageDestination == null) break missingId;

            id = R.id.widgetStorageSource;
            StorageWidget widgetStorageSource = ViewBindings.findChildViewById(rootView, id);
            if (widgetStorageSource == null) break missingId;

            // rootView is cast to TabHost a second time for the private root field, so rootView
            // and tabhost in the new binding are the same object.
            return new Unload55Binding((TabHost) rootView, GoodsView, TextDocDate, anketaMain,
                    buttonBackgroundSend, buttonFilter, buttonSend, buttonStopBackgroundSend,
                    flow1, layoutBarcode, layoutFilterBar, tabcontent, tabhost, tabs,
                    textBackgroundSend, textCount, textDocNum, textTotalCount, textTotalSum,
                    textTotalWeight, view1, view2, view3, view4, viewFastCount, viewPhotos, viewReq,
                    widgetCategories, widgetComment, widgetFilter, widgetFirmDestination,
                    widgetFirmSource, widgetPassable, widgetPriceType, widgetStorageDestination,
                    widgetStorageSource);
        }
        // getResourceName turns the failing integer ID into its package:type/entry form. For
        // example, if layoutFilterBar is absent, the message ends in a name of the form
        // package:id/layoutFilterBar. It throws Resources.NotFoundException instead if the ID is
        // not known to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException because a required view was null. Callers that catch it
        // get the resource name from the message rather than from a separate field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
