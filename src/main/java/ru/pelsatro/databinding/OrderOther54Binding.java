/*
 * Holds typed references to the views of the order_other_54 layout, whose root is a ScrollView:
 * fifteen child views plus the root itself under the name fragmentOrderOther. Either inflate
 * overload builds the view tree and passes its root to bind, or a caller hands bind a root that is
 * already inflated. bind looks up each required child in a fixed order and calls the private
 * constructor only after all of them are found, so every public field is non-null once an instance
 * exists. A missing child stops the lookup at that point and becomes a NullPointerException naming
 * its resource id. No other state is kept.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.DateTimeWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;

public final class OrderOther54Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final DateTimeWidget WidgetDeliver;

  @NonNull
  public final CheckBoxWidget WidgetSelfDeliver;

  @NonNull
  public final Button buttonCategories;

  @NonNull
  public final ScrollView fragmentOrderOther;

  @NonNull
  public final LinearLayout rowMinSum;

  @NonNull
  public final TextView textDiscount;

  @NonNull
  public final TextView textMinSum;

  @NonNull
  public final TextView textSentMessage;

  @NonNull
  public final TextView textSum;

  @NonNull
  public final TextView textTotalCount;

  @NonNull
  public final TextView textTotalItems;

  @NonNull
  public final TextView textTotalWeight;

  @NonNull
  public final CarouselPhotosWidget viewPhotos;

  @NonNull
  public final RequisitesWidget viewReq;

  @NonNull
  public final CategoriesWidget widgetCategories;

  @NonNull
  public final OutlinedTextWidget widgetComment;

  /**
   * Private, so instances come only from bind, which has already rejected any null view; the
   * constructor itself only assigns and checks nothing.
   */
  private OrderOther54Binding(@NonNull ScrollView rootView, @NonNull DateTimeWidget WidgetDeliver,
      @NonNull CheckBoxWidget WidgetSelfDeliver, @NonNull Button buttonCategories,
      @NonNull ScrollView fragmentOrderOther, @NonNull LinearLayout rowMinSum,
      @NonNull TextView textDiscount, @NonNull TextView textMinSum,
      @NonNull TextView textSentMessage, @NonNull TextView textSum, @NonNull TextView textTotalCount,
      @NonNull TextView textTotalItems, @NonNull TextView textTotalWeight,
      @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
      @NonNull CategoriesWidget widgetCategories, @NonNull OutlinedTextWidget widgetComment) {
    this.rootView = rootView;
    this.WidgetDeliver = WidgetDeliver;
    this.WidgetSelfDeliver = WidgetSelfDeliver;
    this.buttonCategories = buttonCategories;
    this.fragmentOrderOther = fragmentOrderOther;
    this.rowMinSum = rowMinSum;
    this.textDiscount = textDiscount;
    this.textMinSum = textMinSum;
    this.textSentMessage = textSentMessage;
    this.textSum = textSum;
    this.textTotalCount = textTotalCount;
    this.textTotalItems = textTotalItems;
    this.textTotalWeight = textTotalWeight;
    this.viewPhotos = viewPhotos;
    this.viewReq = viewReq;
    this.widgetCategories = widgetCategories;
    this.widgetComment = widgetComment;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderOther54Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderOther54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and parent only supplies layout params; attaching
    // is decided just below, so the root is added at most once.
    View root = inflater.inflate(R.layout.order_other_54, parent, false);
    if (attachToParent) {
      // A caller passing attachToParent true must also pass a non-null parent, because addView is
      // called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderOther54Binding bind(@NonNull View rootView) {
    // The first missing view breaks out to the exception below.
    int id;
    // The labelled block gives every failed check one exit: on a null lookup, id still holds that
    // view's resource id, and break skips the return and reaches the throw.
    missingId: {
      id = R.id.WidgetDeliver;
      // findChildViewById searches the views below rootView; null means the inflated tree has no
      // view with this id, or none at all if the root has no children.
      DateTimeWidget WidgetDeliver = ViewBindings.findChildViewById(rootView, id);
      if (WidgetDeliver == null) {
        break missingId;
      }

      id = R.id.WidgetSelfDeliver;
      CheckBoxWidget WidgetSelfDeliver = ViewBindings.findChildViewById(rootView, id);
      if (WidgetSelfDeliver == null) {
        break missingId;
      }

      id = R.id.buttonCategories;
      Button buttonCategories = ViewBindings.findChildViewById(rootView, id);
      if (buttonCategories == null) {
        break missingId;
      }

      // The root is cast, not searched for; if the layout root is not a ScrollView, bind ends with
      // a ClassCastException rather than the missing-view message.
      ScrollView fragmentOrderOther = (ScrollView) rootView;

      id = R.id.rowMinSum;
      LinearLayout rowMinSum = ViewBindings.findChildViewById(rootView, id);
      if (rowMinSum == null) {
        break missingId;
      }

      id = R.id.textDiscount;
      TextView textDiscount = ViewBindings.findChildViewById(rootView, id);
      if (textDiscount == null) {
        break missingId;
      }

      id = R.id.textMinSum;
      TextView textMinSum = ViewBindings.findChildViewById(rootView, id);
      if (textMinSum == null) {
        break missingId;
      }

      id = R.id.textSentMessage;
      TextView textSentMessage = ViewBindings.findChildViewById(rootView, id);
      if (textSentMessage == null) {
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

      id = R.id.textTotalItems;
      TextView textTotalItems = ViewBindings.findChildViewById(rootView, id);
      if (textTotalItems == null) {
        break missingId;
      }

      id = R.id.textTotalWeight;
      TextView textTotalWeight = ViewBindings.findChildViewById(rootView, id);
      if (textTotalWeight == null) {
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

      // Reached only when all fifteen lookups succeed, so every argument is non-null; the root is
      // cast to ScrollView a second time for the private rootView field.
      return new OrderOther54Binding((ScrollView) rootView, WidgetDeliver, WidgetSelfDeliver,
          buttonCategories, fragmentOrderOther, rowMinSum, textDiscount, textMinSum,
          textSentMessage, textSum, textTotalCount, textTotalItems, textTotalWeight, viewPhotos,
          viewReq, widgetCategories, widgetComment);
    }
    // getResourceName turns the numeric id into its package:type/entry name. For example, if the
    // first four lookups succeed and textDiscount is absent, id still equals R.id.textDiscount,
    // the message ends in id/textDiscount, and the views after it are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
