/*
 * Binds the views of the order_other_55 layout to typed final fields, so callers can use them
 * without their own lookups. Either inflate overload builds the view tree and passes it to bind,
 * or a caller can pass an already inflated tree to bind directly. bind looks up each required
 * child by id in a fixed order and stops at the first one that is absent. Only when every child is
 * found does it run the private constructor. The ScrollView root is exposed twice, through getRoot
 * and through fragmentOrderOther, and the instance holds only references to the tree it was bound
 * to.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ru.belrorex.R;

public final class OrderOther55Binding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts the passed view to ScrollView before
   * storing it here.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final DateTimeWidget WidgetDeliver;

  @NonNull
  public final CheckBoxWidget WidgetSelfDeliver;

  /**
   * Not found by id: bind stores the root itself here, so this field and getRoot() return the same
   * ScrollView instance.
   */
  @NonNull
  public final ScrollView fragmentOrderOther;

  @NonNull
  public final LinearLayout rowMinSum;

  @NonNull
  public final LinearLayout rowPayment;

  @NonNull
  public final TextView textDiscount;

  @NonNull
  public final TextView textMinSum;

  @NonNull
  public final TextView textPayment;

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
   * Private, so instances come only from bind, after every argument has been found and is
   * non-null. It just stores the references, so the parameter order must match the call in bind
   * exactly.
   */
  private OrderOther55Binding(@NonNull ScrollView rootView, @NonNull DateTimeWidget WidgetDeliver,
      @NonNull CheckBoxWidget WidgetSelfDeliver, @NonNull ScrollView fragmentOrderOther,
      @NonNull LinearLayout rowMinSum, @NonNull LinearLayout rowPayment,
      @NonNull TextView textDiscount, @NonNull TextView textMinSum, @NonNull TextView textPayment,
      @NonNull TextView textSentMessage, @NonNull TextView textSum,
      @NonNull TextView textTotalCount, @NonNull TextView textTotalItems,
      @NonNull TextView textTotalWeight, @NonNull CarouselPhotosWidget viewPhotos,
      @NonNull RequisitesWidget viewReq, @NonNull CategoriesWidget widgetCategories,
      @NonNull OutlinedTextWidget widgetComment) {
    this.rootView = rootView;
    this.WidgetDeliver = WidgetDeliver;
    this.WidgetSelfDeliver = WidgetSelfDeliver;
    this.fragmentOrderOther = fragmentOrderOther;
    this.rowMinSum = rowMinSum;
    this.rowPayment = rowPayment;
    this.textDiscount = textDiscount;
    this.textMinSum = textMinSum;
    this.textPayment = textPayment;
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

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; it behaves as inflate(inflater, null, false).
   */
  @NonNull
  public static OrderOther55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderOther55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so the root's layout params are resolved against it.
    // Attachment is always false here and done separately below, so bind receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.order_other_55, parent, false);
    // Precondition: parent must be non-null whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only if all required children of rootView are present; otherwise it throws,
   * so no caller ever sees an instance with a null field.
   */
  @NonNull
  public static OrderOther55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this labeled block to the error code below, with id still
    // set to the view that failed. For example, if textDiscount is absent, id holds
    // R.id.textDiscount and the lookups after it never run.
    missingId: {
      // id is assigned before each lookup so that it always names the view being checked when the
      // block is left. Each lookup's target type comes from its assignment, so a view of another
      // class at this id fails with ClassCastException instead.
      id = R.id.WidgetDeliver;
      DateTimeWidget WidgetDeliver = ViewBindings.findChildViewById(rootView, id);
      if (WidgetDeliver == null) {
        break missingId;
      }

      id = R.id.WidgetSelfDeliver;
      CheckBoxWidget WidgetSelfDeliver = ViewBindings.findChildViewById(rootView, id);
      if (WidgetSelfDeliver == null) {
        break missingId;
      }

      // No null check is needed because the root itself is used. If the root is not a ScrollView,
      // this cast throws ClassCastException rather than the missing-view error.
      ScrollView fragmentOrderOther = (ScrollView) rootView;

      id = R.id.rowMinSum;
      LinearLayout rowMinSum = ViewBindings.findChildViewById(rootView, id);
      if (rowMinSum == null) {
        break missingId;
      }

      id = R.id.rowPayment;
      LinearLayout rowPayment = ViewBindings.findChildViewById(rootView, id);
      if (rowPayment == null) {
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

      id = R.id.textPayment;
      TextView textPayment = ViewBindings.findChildViewById(rootView, id);
      if (textPayment == null) {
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

      // Reached only after every lookup has succeeded, so all constructor arguments are non-null.
      return new OrderOther55Binding((ScrollView) rootView, WidgetDeliver, WidgetSelfDeliver,
          fragmentOrderOther, rowMinSum, rowPayment, textDiscount, textMinSum, textPayment,
          textSentMessage, textSum, textTotalCount, textTotalItems, textTotalWeight, viewPhotos,
          viewReq, widgetCategories, widgetComment);
    }
    // Turns the numeric id of the first missing view into its full resource name, so the message
    // names the view instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
