/*
 * Binds the inventory_54 layout, whose root is a TabHost, to 30 child views. These are the goods
 * RecyclerView, buttons, text labels, scroll containers, custom widgets, and the tab strip with
 * its content frame. Both inflate methods build the tree and pass it to bind, which looks up each
 * child in a fixed order. bind then either constructs the binding or throws a NullPointerException
 * naming the first id it could not find. The TabHost root is exposed twice, through getRoot and as
 * tabhost.
 */
package ru.pelsatro.databinding;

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
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.AnketaWidget;
import ru.pelsatro.dbwidgets.BiDirectionalScrollLayout;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.ScrollViewWithHeader;
import ru.pelsatro.dbwidgets.StorageWidget;

public final class Inventory54Binding implements ViewBinding {
    /**
     * The TabHost at the top of the layout, returned by getRoot; tabhost refers to the same
     * object.
     */
    @NonNull
    private final TabHost rootView;

    /**
     * Capitalised like its id R.id.GoodsView, which bind uses to find it; TextDocDate below
     * follows its id the same way.
     */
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

    /**
     * Flow is a ConstraintLayout helper but still a View with an id, so bind finds it among the
     * children like any other view.
     */
    @NonNull
    public final Flow flow1;

    @NonNull
    public final HiddenScannerWidget layoutBarcode;

    @NonNull
    public final LinearLayout layoutFilterBar;

    /**
     * Carries the platform id android.R.id.tabcontent rather than an app id; TabHost looks for a
     * FrameLayout with this id to hold the tab pages.
     */
    @NonNull
    public final FrameLayout tabcontent;

    /**
     * Same object as rootView; obtained by casting the root, not by lookup.
     */
    @NonNull
    public final TabHost tabhost;

    /**
     * Platform id android.R.id.tabs, the strip TabHost uses for its tab indicators.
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
    public final BiDirectionalScrollLayout view3;

    @NonNull
    public final ImageView viewFastCount;

    @NonNull
    public final CarouselPhotosWidget viewPhotos;

    @NonNull
    public final RequisitesWidget viewReq;

    @NonNull
    public final CategoriesWidget widgetCategories;

    @NonNull
    public final ClientWidget widgetClient;

    @NonNull
    public final OutlinedTextWidget widgetComment;

    @NonNull
    public final GoodGroupWidget widgetFilter;

    @NonNull
    public final PriceTypeWidget widgetPriceType;

    @NonNull
    public final StorageWidget widgetStorage;

    /**
     * Arguments are positional and several share a type, such as the four MaterialButtons and six
     * TextViews, so the order here must match the call in bind or views land in the wrong fields
     * without a compile error.
     */
    private Inventory54Binding(@NonNull TabHost rootView, @NonNull RecyclerView GoodsView,
            @NonNull DateWidget TextDocDate, @NonNull AnketaWidget anketaMain,
            @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonFilter,
            @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
            @NonNull Flow flow1, @NonNull HiddenScannerWidget layoutBarcode,
            @NonNull LinearLayout layoutFilterBar, @NonNull FrameLayout tabcontent,
            @NonNull TabHost tabhost, @NonNull TabWidget tabs,
            @NonNull TextView textBackgroundSend, @NonNull TextView textCount,
            @NonNull TextView textDocNum, @NonNull TextView textTotalCount,
            @NonNull TextView textTotalSum, @NonNull TextView textTotalWeight,
            @NonNull ScrollView view1, @NonNull ScrollViewWithHeader view2,
            @NonNull BiDirectionalScrollLayout view3, @NonNull ImageView viewFastCount,
            @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
            @NonNull CategoriesWidget widgetCategories, @NonNull ClientWidget widgetClient,
            @NonNull OutlinedTextWidget widgetComment, @NonNull GoodGroupWidget widgetFilter,
            @NonNull PriceTypeWidget widgetPriceType, @NonNull StorageWidget widgetStorage) {
        // Fields are final and assigned once here, so a binding keeps pointing at the views found
        // at bind time; a newly inflated tree needs a new binding.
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
        this.viewFastCount = viewFastCount;
        this.viewPhotos = viewPhotos;
        this.viewReq = viewReq;
        this.widgetCategories = widgetCategories;
        this.widgetClient = widgetClient;
        this.widgetComment = widgetComment;
        this.widgetFilter = widgetFilter;
        this.widgetPriceType = widgetPriceType;
        this.widgetStorage = widgetStorage;
    }

    /**
     * Typed as TabHost, narrowing the View return of ViewBinding.getRoot, so callers can use tab
     * methods without a cast.
     */
    @Override
    @NonNull
    public TabHost getRoot() {
        return rootView;
    }

    @NonNull
    public static Inventory54Binding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root gets no layout params from a container and is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Inventory54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With a parent and false, the inflater derives layout params from parent but does not
        // attach; attaching happens only in the branch below.
        View root = inflater.inflate(R.layout.inventory_54, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Inventory54Binding bind(@NonNull View rootView) {
        // Set before each lookup so that after a break it still holds the id that was not found.
        int id;
        // Labeled block: every null result breaks out past the return to the throw below; because
        // the checks run in this order, if GoodsView and widgetStorage were both absent the
        // message would name GoodsView.
        missingId: {
            id = R.id.GoodsView;
            // findChildViewById is generic and its result is cast to the declared type, so a view
            // with this id but another class in the layout raises ClassCastException here rather
            // than the missing-id error.
            RecyclerView GoodsView = ViewBindings.findChildViewById(rootView, id);
            if (GoodsView == null) {
                break missingId;
            }

            id = R.id.TextDocDate;
            DateWidget TextDocDate = ViewBindings.findChildViewById(rootView, id);
            if (TextDocDate == null) {
                break missingId;
            }

            id = R.id.anketaMain;
            AnketaWidget anketaMain = ViewBindings.findChildViewById(rootView, id);
            if (anketaMain == null) {
                break missingId;
            }

            id = R.id.buttonBackgroundSend;
            MaterialButton buttonBackgroundSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonBackgroundSend == null) {
                break missingId;
            }

            id = R.id.buttonFilter;
            MaterialButton buttonFilter = ViewBindings.findChildViewById(rootView, id);
            if (buttonFilter == null) {
                break missingId;
            }

            id = R.id.buttonSend;
            MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonSend == null) {
                break missingId;
            }

            id = R.id.buttonStopBackgroundSend;
            MaterialButton buttonStopBackgroundSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonStopBackgroundSend == null) {
                break missingId;
            }

            id = R.id.flow1;
            Flow flow1 = ViewBindings.findChildViewById(rootView, id);
            if (flow1 == null) {
                break missingId;
            }

            id = R.id.layoutBarcode;
            HiddenScannerWidget layoutBarcode = ViewBindings.findChildViewById(rootView, id);
            if (layoutBarcode == null) {
                break missingId;
            }

            id = R.id.layoutFilterBar;
            LinearLayout layoutFilterBar = ViewBindings.findChildViewById(rootView, id);
            if (layoutFilterBar == null) {
                break missingId;
            }

            // android.R.id rather than R.id: this id and tabs come from the platform, and
            // findChildViewById finds them the same way as app ids.
            id = android.R.id.tabcontent;
            FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
            if (tabcontent == null) {
                break missingId;
            }

            // The root is cast here, between the tabcontent and tabs lookups, because
            // findChildViewById checks only beneath the root; a root that is not a TabHost fails
            // with ClassCastException only after the first eleven lookups succeed.
            TabHost tabhost = (TabHost) rootView;

            id = android.R.id.tabs;
            TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.textBackgroundSend;
            TextView textBackgroundSend = ViewBindings.findChildViewById(rootView, id);
            if (textBackgroundSend == null) {
                break missingId;
            }

            id = R.id.textCount;
            TextView textCount = ViewBindings.findChildViewById(rootView, id);
            if (textCount == null) {
                break missingId;
            }

            id = R.id.textDocNum;
            TextView textDocNum = ViewBindings.findChildViewById(rootView, id);
            if (textDocNum == null) {
                break missingId;
            }

            id = R.id.textTotalCount;
            TextView textTotalCount = ViewBindings.findChildViewById(rootView, id);
            if (textTotalCount == null) {
                break missingId;
            }

            id = R.id.textTotalSum;
            TextView textTotalSum = ViewBindings.findChildViewById(rootView, id);
            if (textTotalSum == null) {
                break missingId;
            }

            id = R.id.textTotalWeight;
            TextView textTotalWeight = ViewBindings.findChildViewById(rootView, id);
            if (textTotalWeight == null) {
                break missingId;
            }

            id = R.id.view1;
            ScrollView view1 = ViewBindings.findChildViewById(rootView, id);
            if (view1 == null) {
                break missingId;
            }

            id = R.id.view2;
            ScrollViewWithHeader view2 = ViewBindings.findChildViewById(rootView, id);
            if (view2 == null) {
                break missingId;
            }

            id = R.id.view3;
            BiDirectionalScrollLayout view3 = ViewBindings.findChildViewById(rootView, id);
            if (view3 == null) {
                break missingId;
            }

            id = R.id.viewFastCount;
            ImageView viewFastCount = ViewBindings.findChildViewById(rootView, id);
            if (viewFastCount == null) {
                break missingId;
            }

            id = R.id.viewPhotos;
            CarouselPhotosWidget viewPhotos = ViewBindings.findChildViewById(rootView, id);
            if (viewPhotos == null) {
                break missingId;
            }

            id = R.id.viewReq;
            RequisitesWidget viewReq = ViewBindings.findChildViewById(rootView, id);
            if (viewReq == null) {
                break missingId;
            }

            id = R.id.widgetCategories;
            CategoriesWidget widgetCategories = ViewBindings.findChildViewById(rootView, id);
            if (widgetCategories == null) {
                break missingId;
            }

            id = R.id.widgetClient;
            ClientWidget widgetClient = ViewBindings.findChildViewById(rootView, id);
            if (widgetClient == null) {
                break missingId;
            }

            id = R.id.widgetComment;
            OutlinedTextWidget widgetComment = ViewBindings.findChildViewById(rootView, id);
            if (widgetComment == null) {
                break missingId;
            }

            id = R.id.widgetFilter;
            GoodGroupWidget widgetFilter = ViewBindings.findChildViewById(rootView, id);
            if (widgetFilter == null) {
                break missingId;
            }

            id = R.id.widgetPriceType;
            PriceTypeWidget widgetPriceType = ViewBindings.findChildViewById(rootView, id);
            if (widgetPriceType == null) {
                break missingId;
            }

            id = R.id.widgetStorage;
            StorageWidget widgetStorage = ViewBindings.findChildViewById(rootView, id);
            if (widgetStorage == null) {
                break missingId;
            }

            // Reached only when all 30 lookups succeeded, so every field of the new binding is
            // non-null.
            return new Inventory54Binding((TabHost) rootView, GoodsView, TextDocDate, anketaMain,
                    buttonBackgroundSend, buttonFilter, buttonSend, buttonStopBackgroundSend, flow1,
                    layoutBarcode, layoutFilterBar, tabcontent, tabhost, tabs, textBackgroundSend,
                    textCount, textDocNum, textTotalCount, textTotalSum, textTotalWeight, view1,
                    view2, view3, viewFastCount, viewPhotos, viewReq, widgetCategories, widgetClient,
                    widgetComment, widgetFilter, widgetPriceType, widgetStorage);
        }
        // getResourceName yields the package-qualified name, for example android:id/tabs when the
        // tab strip is missing, or the app package followed by :id/ and the entry name for app
        // ids.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
