/*
 * Holds typed references to every view of the movement_55 layout, whose root is a TabHost. Both
 * inflate overloads turn the layout resource into a view tree and pass it to bind. bind looks up
 * each required child by id in a fixed order and hands them all to the private constructor. If any
 * lookup finds nothing, bind stops at that id and throws a NullPointerException naming the
 * resource, so a returned instance has every field set. Callers read the public final fields, and
 * getRoot returns the TabHost to put on screen.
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
 * Implements ViewBinding so generic code can reach the root through getRoot; instances cannot
 * change after creation because every field is final and set once in the constructor.
 */
public final class Movement55Binding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the given view to TabHost, and the same object also ends
   * up in the public tabhost field.
   */
  @NonNull
  private final TabHost rootView;

  /**
   * First id checked in bind, so when several views are missing and this is one of them, it is the
   * one named in the exception.
   */
  @NonNull
  public final RecyclerView GoodsView;

  @NonNull
  public final TextView TextDestinationLabel;

  /**
   * Typed as DateWidget despite the Text prefix; bind assigns the lookup for R.id.TextDocDate to
   * this type, so the view with that id must be a DateWidget or the assignment throws
   * ClassCastException.
   */
  @NonNull
  public final DateWidget TextDocDate;

  @NonNull
  public final TextView TextSourceLabel;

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
  public final ImageView dividerDestinationEnd;

  @NonNull
  public final ImageView dividerSource;

  @NonNull
  public final ImageView dividerSourceDestination;

  /**
   * A ConstraintLayout helper that lays out the views it references; bind requires it like any
   * other child.
   */
  @NonNull
  public final Flow flow1;

  @NonNull
  public final HiddenScannerWidget layoutBarcode;

  @NonNull
  public final LinearLayout layoutFilterBar;

  /**
   * Found by the framework id android.R.id.tabcontent rather than an app id, which is the id
   * TabHost.setup uses to find its content frame.
   */
  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Same object as rootView: bind fills it by casting the root itself, not by a child lookup.
   */
  @NonNull
  public final TabHost tabhost;

  /**
   * Also found by a framework id, android.R.id.tabs, which TabHost.setup expects for its tab
   * strip.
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
   * Private, so bind is the only way to get an instance; it stores the views as given and checks
   * nothing itself, because bind has already ruled out nulls.
   */
  private Movement55Binding(@NonNull TabHost rootView, @NonNull RecyclerView GoodsView,
      @NonNull TextView TextDestinationLabel, @NonNull DateWidget TextDocDate,
      @NonNull TextView TextSourceLabel, @NonNull AnketaWidget anketaMain,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonFilter,
      @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
      @NonNull ImageView dividerDestinationEnd, @NonNull ImageView dividerSource,
      @NonNull ImageView dividerSourceDestination, @NonNull Flow flow1,
      @NonNull HiddenScannerWidget layoutBarcode, @NonNull LinearLayout layoutFilterBar,
      @NonNull FrameLayout tabcontent, @NonNull TabHost tabhost, @NonNull TabWidget tabs,
      @NonNull TextView textBackgroundSend, @NonNull TextView textCount,
      @NonNull TextView textDocNum, @NonNull TextView textTotalCount,
      @NonNull TextView textTotalSum, @NonNull TextView textTotalWeight, @NonNull ScrollView view1,
      @NonNull ScrollViewWithHeader view2, @NonNull ScrollView view3,
      @NonNull BiDirectionalScrollLayout view4, @NonNull ImageView viewFastCount,
      @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
      @NonNull CategoriesWidget widgetCategories, @NonNull OutlinedTextWidget widgetComment,
      @NonNull GoodGroupWidget widgetFilter, @NonNull FirmWidget widgetFirmDestination,
      @NonNull FirmWidget widgetFirmSource, @NonNull CheckBoxWidget widgetPassable,
      @NonNull PriceTypeWidget widgetPriceType,
      @NonNull StorageWidget widgetStorageDestination, @NonNull StorageWidget widgetStorageSource) {
    this.rootView = rootView;
    this.GoodsView = GoodsView;
    this.TextDestinationLabel = TextDestinationLabel;
    this.TextDocDate = TextDocDate;
    this.TextSourceLabel = TextSourceLabel;
    this.anketaMain = anketaMain;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonFilter = buttonFilter;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.dividerDestinationEnd = dividerDestinationEnd;
    this.dividerSource = dividerSource;
    this.dividerSourceDestination = dividerSourceDestination;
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
  public static Movement55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Movement55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachToRoot so the parent only supplies LayoutParams; attaching is done
    // separately below, which keeps root as the layout's own root view rather than the parent.
    View root = inflater.inflate(R.layout.movement_55, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly; the binding is still built from root, not from parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a child is missing, bind throws here after the view may already have been added to parent
    // above.
    return bind(root);
  }

  @NonNull
  public static Movement55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: each lookup either succeeds and falls through, or breaks out with id still
    // holding the id that failed. Only the final return leaves the block normally. When several
    // views are missing, the first one in this sequence is the one reported.
    missingId: {
      // findChildViewById returns null when no view with this id is found. Its generic result is
      // cast to RecyclerView at this assignment, so a view of another type under the same id
      // throws ClassCastException instead of taking the null path.
      id = R.id.GoodsView;
      RecyclerView GoodsView = ViewBindings.findChildViewById(rootView, id);
      if (GoodsView == null) {
        break missingId;
      }

      id = R.id.TextDestinationLabel;
      TextView TextDestinationLabel = ViewBindings.findChildViewById(rootView, id);
      if (TextDestinationLabel == null) {
        break missingId;
      }

      id = R.id.TextDocDate;
      DateWidget TextDocDate = ViewBindings.findChildViewById(rootView, id);
      if (TextDocDate == null) {
        break missingId;
      }

      id = R.id.TextSourceLabel;
      TextView TextSourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (TextSourceLabel == null) {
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

      id = R.id.dividerDestinationEnd;
      ImageView dividerDestinationEnd = ViewBindings.findChildViewById(rootView, id);
      if (dividerDestinationEnd == null) {
        break missingId;
      }

      id = R.id.dividerSource;
      ImageView dividerSource = ViewBindings.findChildViewById(rootView, id);
      if (dividerSource == null) {
        break missingId;
      }

      id = R.id.dividerSourceDestination;
      ImageView dividerSourceDestination = ViewBindings.findChildViewById(rootView, id);
      if (dividerSourceDestination == null) {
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

      // A framework id, not R.id; if it is missing, getResourceName yields android:id/tabcontent
      // for the message.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // No lookup and no null check: the root view itself is the TabHost, and this cast throws
      // ClassCastException if the layout's root is any other type.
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

      // Reached only after every lookup above returned non-null; rootView is cast again here for
      // the private root field.
      return new Movement55Binding((TabHost) rootView, GoodsView, TextDestinationLabel,
          TextDocDate, TextSourceLabel, anketaMain, buttonBackgroundSend, buttonFilter, buttonSend,
          buttonStopBackgroundSend, dividerDestinationEnd, dividerSource, dividerSourceDestination,
          flow1, layoutBarcode, layoutFilterBar, tabcontent, tabhost, tabs, textBackgroundSend,
          textCount, textDocNum, textTotalCount, textTotalSum, textTotalWeight, view1, view2,
          view3, view4, viewFastCount, viewPhotos, viewReq, widgetCategories, widgetComment,
          widgetFilter, widgetFirmDestination, widgetFirmSource, widgetPassable, widgetPriceType,
          widgetStorageDestination, widgetStorageSource);
    }
    // Worked example: if the layout lacks R.id.buttonSend, the lookups from GoodsView through
    // buttonFilter succeed, id is set to R.id.buttonSend, its lookup returns null and the break
    // lands here. getResourceName then turns the int into a package:id/buttonSend style name. This
    // local shares the label's name, which Java allows because labels and variables are separate
    // namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout without a required view ends here with the resource name in the message; no partial
    // binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
