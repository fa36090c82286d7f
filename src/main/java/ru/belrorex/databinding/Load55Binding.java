/*
 * Binds the load_55 layout, rooted in a TabHost, to typed final fields: its tab strip and content
 * frame, four scrolling panes, totals and count text, send and filter buttons, and a set of
 * document widgets. Both inflate methods inflate the layout detached and hand the root to bind,
 * which callers may also use directly on an existing tree. bind walks the ids in field-name order
 * and stops at the first absent one, throwing with its resource name. Otherwise it passes every
 * view to the private constructor, so every field of a returned binding is non-null. The root is
 * exposed twice, through getRoot and the tabhost field, and both refer to the same object.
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

public final class Load55Binding implements ViewBinding {
  /**
   * Returned by getRoot. bind stores the very same object in tabhost as well.
   */
  @NonNull
  private final TabHost rootView;

  /**
   * Field names follow the layout ids exactly, so ids that begin with a capital, such as GoodsView
   * and TextDocDate, keep that capital here. Renaming an id in the layout renames the field and
   * breaks its callers.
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
   * A ConstraintLayout helper that arranges the views it references. It is looked up and
   * null-checked like any visible child, so removing it from the layout makes bind throw.
   */
  @NonNull
  public final Flow flow1;

  @NonNull
  public final HiddenScannerWidget layoutBarcode;

  @NonNull
  public final LinearLayout layoutFilterBar;

  /**
   * Found through the framework id android.R.id.tabcontent rather than an app id, because TabHost
   * looks up its content frame under that id when it is set up.
   */
  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Not found by lookup. bind casts the root itself to TabHost, so this field and rootView hold
   * the same reference.
   */
  @NonNull
  public final TabHost tabhost;

  /**
   * Like tabcontent, found through the framework id android.R.id.tabs, which is the id TabHost
   * uses to locate its tab strip.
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

  /**
   * Four scrolling containers of three types share the names view1 to view4. The names carry no
   * role; only the id in the layout ties each field to its view.
   */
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

  /**
   * widgetFirmDestination and widgetFirmSource share the FirmWidget type, as do the two
   * StorageWidget fields. Only their ids tell them apart in bind, so swapping the ids in the
   * layout swaps the fields without any error.
   */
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
   * Private so that instances come only from bind, after each looked-up view has passed its null
   * check. rootView and tabhost receive the same object.
   */
  private Load55Binding(@NonNull TabHost rootView, @NonNull RecyclerView GoodsView,
      @NonNull DateWidget TextDocDate, @NonNull AnketaWidget anketaMain,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonFilter,
      @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
      @NonNull Flow flow1, @NonNull HiddenScannerWidget layoutBarcode,
      @NonNull LinearLayout layoutFilterBar, @NonNull FrameLayout tabcontent,
      @NonNull TabHost tabhost, @NonNull TabWidget tabs, @NonNull TextView textBackgroundSend,
      @NonNull TextView textCount, @NonNull TextView textDocNum, @NonNull TextView textTotalCount,
      @NonNull TextView textTotalSum, @NonNull TextView textTotalWeight, @NonNull ScrollView view1,
      @NonNull ScrollViewWithHeader view2, @NonNull ScrollView view3,
      @NonNull BiDirectionalScrollLayout view4, @NonNull ImageView viewFastCount,
      @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
      @NonNull CategoriesWidget widgetCategories, @NonNull OutlinedTextWidget widgetComment,
      @NonNull GoodGroupWidget widgetFilter, @NonNull FirmWidget widgetFirmDestination,
      @NonNull FirmWidget widgetFirmSource, @NonNull CheckBoxWidget widgetPassable,
      @NonNull PriceTypeWidget widgetPriceType, @NonNull StorageWidget widgetStorageDestination,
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

  /**
   * The return type is narrowed from View to TabHost, so callers can use TabHost methods on the
   * root without a cast.
   */
  @Override
  @NonNull
  public TabHost getRoot() {
    return rootView;
  }

  @NonNull
  public static Load55Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout parameters from, so the root's
    // layout_ attributes are dropped. The caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Load55Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when attaching. With true, the inflater would return the parent
    // instead of the TabHost root that bind must receive. The parent still supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.load_55, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Load55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block ends in a return, so control reaches the code after it only through a break. id is
    // assigned before each lookup so that it names the view that failed. Example: if
    // widgetPassable is the only absent view, every earlier lookup succeeds and id is left at
    // R.id.widgetPassable, which the exception then names.
    missingId: {
      // Lookups run in field-name order, with capitalised names first. When several views are
      // missing, the one reported is the earliest in that order, not the earliest in the layout.
      id = R.id.GoodsView;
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

      // These ids come from android.R, not from the app's R. A layout that gives these two views
      // app ids fails here.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // No lookup and no null check, because the root is the argument itself. A root that is not a
      // TabHost fails here with ClassCastException rather than with the missing-view exception.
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
      ScrollView view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = R.id.view4;
      BiDirectionalScrollLayout view4 = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.widgetFirmDestination;
      FirmWidget widgetFirmDestination = ViewBindings.findChildViewById(rootView, id);
      if (widgetFirmDestination == null) {
        break missingId;
      }

      id = R.id.widgetFirmSource;
      FirmWidget widgetFirmSource = ViewBindings.findChildViewById(rootView, id);
      if (widgetFirmSource == null) {
        break missingId;
      }

      id = R.id.widgetPassable;
      CheckBoxWidget widgetPassable = ViewBindings.findChildViewById(rootView, id);
      if (widgetPassable == null) {
        break missingId;
      }

      id = R.id.widgetPriceType;
      PriceTypeWidget widgetPriceType = ViewBindings.findChildViewById(rootView, id);
      if (widgetPriceType == null) {
        break missingId;
      }

      id = R.id.widgetStorageDestination;
      StorageWidget widgetStorageDestination = ViewBindings.findChildViewById(rootView, id);
      if (widgetStorageDestination == null) {
        break missingId;
      }

      id = R.id.widgetStorageSource;
      StorageWidget widgetStorageSource = ViewBindings.findChildViewById(rootView, id);
      if (widgetStorageSource == null) {
        break missingId;
      }

      // tabhost is passed twice: once as the root and once for the tabhost field.
      return new Load55Binding(tabhost, GoodsView, TextDocDate, anketaMain, buttonBackgroundSend,
          buttonFilter, buttonSend, buttonStopBackgroundSend, flow1, layoutBarcode,
          layoutFilterBar, tabcontent, tabhost, tabs, textBackgroundSend, textCount, textDocNum,
          textTotalCount, textTotalSum, textTotalWeight, view1, view2, view3, view4, viewFastCount,
          viewPhotos, viewReq, widgetCategories, widgetComment, widgetFilter,
          widgetFirmDestination, widgetFirmSource, widgetPassable, widgetPriceType,
          widgetStorageDestination, widgetStorageSource);
    }
    // getResourceName turns the numeric id into its package:type/entry form. For android.R ids the
    // package part is the framework's, which tells a missing tabs or tabcontent apart from an app
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
