/*
 * Binds the views of the buy_54 layout to typed final fields, so callers reach each child without
 * their own lookups. A binding comes from inflate, which inflates the layout without attaching it,
 * optionally adds it to a parent, and hands the root to bind. bind can also be called directly on
 * a root that was inflated elsewhere. bind looks up each child id under the root in a fixed order.
 * It either builds the binding from all the results or throws, naming the first id it did not
 * find. The four TabItem lookups are the exception: a missing one is replaced by a new detached
 * TabItem instead of failing.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.AnketaWidget;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.DiscountWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;

/**
 * Every field is assigned once in the private constructor, and only bind calls that constructor,
 * so a binding always reflects a single inflated tree.
 */
public final class Buy54Binding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the supplied view to CoordinatorLayout, so a layout whose root
   * is another type fails there with ClassCastException rather than with the missing-view error.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView GoodsView;

  @NonNull
  public final ContractWidget SpinnerContract;

  @NonNull
  public final FirmWidget SpinnerFirm;

  @NonNull
  public final PriceTypeWidget SpinnerPriceType;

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
   * Flow is a ConstraintLayout helper, yet bind looks it up by id and requires it just like any
   * visible child.
   */
  @NonNull
  public final Flow flow1;

  @NonNull
  public final HiddenScannerWidget layoutBarcode;

  /**
   * This field and the three other TabItem fields may hold a TabItem that bind created from the
   * root's context and that has no parent in the view tree. Setting properties on such an instance
   * changes nothing that is displayed.
   */
  @NonNull
  public final TabItem tabAnketa;

  @NonNull
  public final TabItem tabClient;

  @NonNull
  public final TabItem tabGoods;

  @NonNull
  public final TabItem tabOther;

  /**
   * Unlike the TabItem fields, the TabLayout is required, and bind throws when it is absent.
   */
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView textAboutClient;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textCount;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final TextView textSum;

  @NonNull
  public final TextView textTotalCount;

  @NonNull
  public final TextView textTotalWeight;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialToolbar toolbarChangeGoods;

  @NonNull
  public final NestedScrollView view1;

  @NonNull
  public final LinearLayout view2;

  @NonNull
  public final NestedScrollView view3;

  @NonNull
  public final NestedScrollView view4;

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
  public final DiscountWidget widgetDiscount;

  @NonNull
  public final GoodGroupWidget widgetFilter;

  @NonNull
  public final CheckBoxWidget widgetPassable;

  private Buy54Binding(@NonNull CoordinatorLayout rootView, @NonNull RecyclerView GoodsView,
      @NonNull ContractWidget SpinnerContract, @NonNull FirmWidget SpinnerFirm,
      @NonNull PriceTypeWidget SpinnerPriceType, @NonNull DateWidget TextDocDate,
      @NonNull AnketaWidget anketaMain, @NonNull MaterialButton buttonBackgroundSend,
      @NonNull MaterialButton buttonFilter, @NonNull MaterialButton buttonSend,
      @NonNull MaterialButton buttonStopBackgroundSend, @NonNull Flow flow1,
      @NonNull HiddenScannerWidget layoutBarcode, @NonNull TabItem tabAnketa,
      @NonNull TabItem tabClient, @NonNull TabItem tabGoods, @NonNull TabItem tabOther,
      @NonNull TabLayout tabs, @NonNull TextView textAboutClient,
      @NonNull TextView textBackgroundSend, @NonNull TextView textCount,
      @NonNull TextView textDocNum, @NonNull TextView textSum, @NonNull TextView textTotalCount,
      @NonNull TextView textTotalWeight, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialToolbar toolbarChangeGoods, @NonNull NestedScrollView view1,
      @NonNull LinearLayout view2, @NonNull NestedScrollView view3, @NonNull NestedScrollView view4,
      @NonNull ImageView viewFastCount, @NonNull CarouselPhotosWidget viewPhotos,
      @NonNull RequisitesWidget viewReq, @NonNull CategoriesWidget widgetCategories,
      @NonNull ClientWidget widgetClient, @NonNull OutlinedTextWidget widgetComment,
      @NonNull DiscountWidget widgetDiscount, @NonNull GoodGroupWidget widgetFilter,
      @NonNull CheckBoxWidget widgetPassable) {
    this.rootView = rootView;
    this.GoodsView = GoodsView;
    this.SpinnerContract = SpinnerContract;
    this.SpinnerFirm = SpinnerFirm;
    this.SpinnerPriceType = SpinnerPriceType;
    this.TextDocDate = TextDocDate;
    this.anketaMain = anketaMain;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonFilter = buttonFilter;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.flow1 = flow1;
    this.layoutBarcode = layoutBarcode;
    this.tabAnketa = tabAnketa;
    this.tabClient = tabClient;
    this.tabGoods = tabGoods;
    this.tabOther = tabOther;
    this.tabs = tabs;
    this.textAboutClient = textAboutClient;
    this.textBackgroundSend = textBackgroundSend;
    this.textCount = textCount;
    this.textDocNum = textDocNum;
    this.textSum = textSum;
    this.textTotalCount = textTotalCount;
    this.textTotalWeight = textTotalWeight;
    this.toolbar = toolbar;
    this.toolbarChangeGoods = toolbarChangeGoods;
    this.view1 = view1;
    this.view2 = view2;
    this.view3 = view3;
    this.view4 = view4;
    this.viewFastCount = viewFastCount;
    this.viewPhotos = viewPhotos;
    this.viewReq = viewReq;
    this.widgetCategories = widgetCategories;
    this.widgetClient = widgetClient;
    this.widgetComment = widgetComment;
    this.widgetDiscount = widgetDiscount;
    this.widgetFilter = widgetFilter;
    this.widgetPassable = widgetPassable;
  }

  /**
   * The covariant return type gives callers the CoordinatorLayout without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout_ attributes on the root element are not turned into LayoutParams.
   * The caller must attach the root itself.
   */
  @NonNull
  public static Buy54Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with attachToParent false, so the null parent is never dereferenced.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Buy54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams suited to parent
    // from the root's layout_ attributes, while leaving the actual attach to the next step.
    View root = inflater.inflate(R.layout.buy_54, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it. Adding
    // the view by hand keeps root pointing at the inflated layout, since inflating with
    // attachToRoot true would return parent instead.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the fixed order below. If several required ids are missing, only the earliest
   * one in this order appears in the NullPointerException.
   */
  @NonNull
  public static Buy54Binding bind(@NonNull View rootView) {
    // On the first missing child, leave the block with its id still in "id"
    int id;
    // The labeled block ends in a return, so the code after it runs only through a break, never
    // through normal completion.
    missingId: {
      id = R.id.GoodsView;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when the id is absent. The result is cast to the declared local type, so a view with this
      // id but a different class fails with ClassCastException instead of the missing-view error.
      RecyclerView GoodsView = ViewBindings.findChildViewById(rootView, id);
      if (GoodsView == null) {
        break missingId;
      }

      id = R.id.SpinnerContract;
      ContractWidget SpinnerContract = ViewBindings.findChildViewById(rootView, id);
      if (SpinnerContract == null) {
        break missingId;
      }

      id = R.id.SpinnerFirm;
      FirmWidget SpinnerFirm = ViewBindings.findChildViewById(rootView, id);
      if (SpinnerFirm == null) {
        break missingId;
      }

      id = R.id.SpinnerPriceType;
      PriceTypeWidget SpinnerPriceType = ViewBindings.findChildViewById(rootView, id);
      if (SpinnerPriceType == null) {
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

      // id is still assigned here, but a failed TabItem lookup never breaks. The next lookup
      // overwrites id, so a TabItem id can never appear in the error message.
      id = R.id.tabAnketa;
      // TabItem ids are looked up like other children; TabLayout consumes its TabItems at inflate
      // and keeps no such child, so an unattached TabItem stands in when none is found.
      TabItem tabAnketa = ViewBindings.findChildViewById(rootView, id);
      if (tabAnketa == null) {
        // The replacement takes the root's context and is never added to any parent.
        tabAnketa = new TabItem(rootView.getContext());
      }

      id = R.id.tabClient;
      TabItem tabClient = ViewBindings.findChildViewById(rootView, id);
      if (tabClient == null) {
        tabClient = new TabItem(rootView.getContext());
      }

      id = R.id.tabGoods;
      TabItem tabGoods = ViewBindings.findChildViewById(rootView, id);
      if (tabGoods == null) {
        tabGoods = new TabItem(rootView.getContext());
      }

      id = R.id.tabOther;
      TabItem tabOther = ViewBindings.findChildViewById(rootView, id);
      if (tabOther == null) {
        tabOther = new TabItem(rootView.getContext());
      }

      // Required lookups resume here: a missing TabLayout does leave the block and throws.
      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textAboutClient;
      TextView textAboutClient = ViewBindings.findChildViewById(rootView, id);
      if (textAboutClient == null) {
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

      id = R.id.textSum;
      TextView textSum = ViewBindings.findChildViewById(rootView, id);
      if (textSum == null) {
        break missingId;
      }

      id = R.id.textTotalCount;
      TextView textTotalCount = ViewBindings.findChildViewById(rootView, id);
      if (textTotalCount == null) {
        break missingId;
      }

      id = R.id.textTotalWeight;
      TextView textTotalWeight = ViewBindings.findChildViewById(rootView, id);
      if (textTotalWeight == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarChangeGoods;
      MaterialToolbar toolbarChangeGoods = ViewBindings.findChildViewById(rootView, id);
      if (toolbarChangeGoods == null) {
        break missingId;
      }

      id = R.id.view1;
      NestedScrollView view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      // view2 is declared as a LinearLayout while view1, view3 and view4 are NestedScrollViews.
      // Each declared type must match the view in the layout, or the implicit cast in the lookup
      // fails.
      id = R.id.view2;
      LinearLayout view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = R.id.view3;
      NestedScrollView view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = R.id.view4;
      NestedScrollView view4 = ViewBindings.findChildViewById(rootView, id);
      if (view4 == null) {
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

      id = R.id.widgetDiscount;
      DiscountWidget widgetDiscount = ViewBindings.findChildViewById(rootView, id);
      if (widgetDiscount == null) {
        break missingId;
      }

      id = R.id.widgetFilter;
      GoodGroupWidget widgetFilter = ViewBindings.findChildViewById(rootView, id);
      if (widgetFilter == null) {
        break missingId;
      }

      id = R.id.widgetPassable;
      CheckBoxWidget widgetPassable = ViewBindings.findChildViewById(rootView, id);
      if (widgetPassable == null) {
        break missingId;
      }

      // Reached only when no required lookup failed, so every field passed in is non-null.
      return new Buy54Binding((CoordinatorLayout) rootView, GoodsView, SpinnerContract, SpinnerFirm,
          SpinnerPriceType, TextDocDate, anketaMain, buttonBackgroundSend, buttonFilter,
          buttonSend, buttonStopBackgroundSend, flow1, layoutBarcode, tabAnketa, tabClient, tabGoods,
          tabOther, tabs, textAboutClient, textBackgroundSend, textCount, textDocNum, textSum,
          textTotalCount, textTotalWeight, toolbar, toolbarChangeGoods, view1, view2, view3, view4,
          viewFastCount, viewPhotos, viewReq, widgetCategories, widgetClient, widgetComment,
          widgetDiscount, widgetFilter, widgetPassable);
    }
    // id still holds the failed lookup's id. getResourceName turns it into the full
    // package:type/entry name, so a missing textSum gives a name ending in id/textSum.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name rather than the numeric id, so the failing layout
    // entry can be read straight from the stack trace.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
