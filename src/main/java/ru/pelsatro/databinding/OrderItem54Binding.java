/*
 * Binds the order_item_54 layout to nineteen typed fields: editable text widgets, a unit and
 * price-type widget, a decimal keyboard, table rows, text views, a requisites widget and a photo
 * carousel. inflate creates the view tree and passes it to bind. bind resolves each field by ID in
 * declaration order, including views nested inside the table layout and its rows, because each
 * lookup searches whole subtrees. If any ID is missing, no binding is built and the first missing
 * ID is reported. The root LinearLayout itself is not exposed as a named field, only through
 * getRoot.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.FilledTextWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.DecimalKeyboardWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.UnitWidget;

public final class OrderItem54Binding implements ViewBinding {
  /**
   * Unlike the client and goods bindings, the root has no matching public field here, so getRoot
   * is the only access to it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Several field names start with a capital letter because they copy the layout IDs as written,
   * such as R.id.EditBonus and R.id.WidgetUnit. bind looks them up under those exact names.
   */
  @NonNull
  public final OutlinedTextWidget EditBonus;

  @NonNull
  public final OutlinedTextWidget EditClientFacing;

  @NonNull
  public final OutlinedTextWidget EditClientRest;

  @NonNull
  public final OutlinedTextWidget EditCount;

  @NonNull
  public final TextView TextGoodName;

  @NonNull
  public final UnitWidget WidgetUnit;

  @NonNull
  public final OutlinedTextWidget editPrice;

  @NonNull
  public final DecimalKeyboardWidget keybMain;

  /**
   * This row and the other two TableRow fields are containers that hold further bound views.
   * Holding a row lets a caller act on the whole row at once, while its children stay reachable
   * through their own fields.
   */
  @NonNull
  public final TableRow rowClientRestFacing;

  @NonNull
  public final TableRow rowHistoryPlan;

  @NonNull
  public final TableRow rowRest;

  @NonNull
  public final TextView textHistory;

  @NonNull
  public final TextView textLongDescr;

  @NonNull
  public final FilledTextWidget textPlan;

  @NonNull
  public final FilledTextWidget textRest2;

  @NonNull
  public final TableLayout viewMain;

  @NonNull
  public final RequisitesWidget viewReq;

  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  @NonNull
  public final PriceTypeWidget widgetPriceType;

  private OrderItem54Binding(@NonNull LinearLayout rootView,
      @NonNull OutlinedTextWidget EditBonus, @NonNull OutlinedTextWidget EditClientFacing,
      @NonNull OutlinedTextWidget EditClientRest, @NonNull OutlinedTextWidget EditCount,
      @NonNull TextView TextGoodName, @NonNull UnitWidget WidgetUnit,
      @NonNull OutlinedTextWidget editPrice, @NonNull DecimalKeyboardWidget keybMain,
      @NonNull TableRow rowClientRestFacing, @NonNull TableRow rowHistoryPlan,
      @NonNull TableRow rowRest, @NonNull TextView textHistory, @NonNull TextView textLongDescr,
      @NonNull FilledTextWidget textPlan, @NonNull FilledTextWidget textRest2,
      @NonNull TableLayout viewMain, @NonNull RequisitesWidget viewReq,
      @NonNull CarouselPhotosWidget widgetPhotos, @NonNull PriceTypeWidget widgetPriceType) {
    this.rootView = rootView;
    this.EditBonus = EditBonus;
    this.EditClientFacing = EditClientFacing;
    this.EditClientRest = EditClientRest;
    this.EditCount = EditCount;
    this.TextGoodName = TextGoodName;
    this.WidgetUnit = WidgetUnit;
    this.editPrice = editPrice;
    this.keybMain = keybMain;
    this.rowClientRestFacing = rowClientRestFacing;
    this.rowHistoryPlan = rowHistoryPlan;
    this.rowRest = rowRest;
    this.textHistory = textHistory;
    this.textLongDescr = textLongDescr;
    this.textPlan = textPlan;
    this.textRest2 = textRest2;
    this.viewMain = viewMain;
    this.viewReq = viewReq;
    this.widgetPhotos = widgetPhotos;
    this.widgetPriceType = widgetPriceType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderItem54Binding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching. The root's layout_*
    // attributes then get no parent-specific LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done explicitly below, not by the inflater. parent is still passed so the root
    // receives LayoutParams suited to it.
    View root = inflater.inflate(R.layout.order_item_54, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is invoked on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderItem54Binding bind(@NonNull View rootView) {
    // Declared before the labeled block and set before each lookup. After a break it therefore
    // names the view that could not be found.
    int id;
    // Any break leaves this block and reaches the throw. Falling off the end cannot happen,
    // because the block ends with a return.
    missingId: {
      id = R.id.EditBonus;
      // findChildViewById checks each child of the root and that child's subtree, not the root
      // itself. It returns null when the ID is absent, and null is what ends the block early.
      OutlinedTextWidget EditBonus = ViewBindings.findChildViewById(rootView, id);
      if (EditBonus == null) {
        break missingId;
      }

      id = R.id.EditClientFacing;
      OutlinedTextWidget EditClientFacing = ViewBindings.findChildViewById(rootView, id);
      if (EditClientFacing == null) {
        break missingId;
      }

      id = R.id.EditClientRest;
      OutlinedTextWidget EditClientRest = ViewBindings.findChildViewById(rootView, id);
      if (EditClientRest == null) {
        break missingId;
      }

      id = R.id.EditCount;
      OutlinedTextWidget EditCount = ViewBindings.findChildViewById(rootView, id);
      if (EditCount == null) {
        break missingId;
      }

      id = R.id.TextGoodName;
      TextView TextGoodName = ViewBindings.findChildViewById(rootView, id);
      if (TextGoodName == null) {
        break missingId;
      }

      id = R.id.WidgetUnit;
      UnitWidget WidgetUnit = ViewBindings.findChildViewById(rootView, id);
      if (WidgetUnit == null) {
        break missingId;
      }

      id = R.id.editPrice;
      OutlinedTextWidget editPrice = ViewBindings.findChildViewById(rootView, id);
      if (editPrice == null) {
        break missingId;
      }

      id = R.id.keybMain;
      DecimalKeyboardWidget keybMain = ViewBindings.findChildViewById(rootView, id);
      if (keybMain == null) {
        break missingId;
      }

      id = R.id.rowClientRestFacing;
      // Rows inside viewMain are found from the root, because the search descends through the
      // TableLayout. There is no need to look them up from viewMain.
      TableRow rowClientRestFacing = ViewBindings.findChildViewById(rootView, id);
      if (rowClientRestFacing == null) {
        break missingId;
      }

      id = R.id.rowHistoryPlan;
      TableRow rowHistoryPlan = ViewBindings.findChildViewById(rootView, id);
      if (rowHistoryPlan == null) {
        break missingId;
      }

      id = R.id.rowRest;
      TableRow rowRest = ViewBindings.findChildViewById(rootView, id);
      if (rowRest == null) {
        break missingId;
      }

      id = R.id.textHistory;
      TextView textHistory = ViewBindings.findChildViewById(rootView, id);
      if (textHistory == null) {
        break missingId;
      }

      id = R.id.textLongDescr;
      TextView textLongDescr = ViewBindings.findChildViewById(rootView, id);
      if (textLongDescr == null) {
        break missingId;
      }

      id = R.id.textPlan;
      FilledTextWidget textPlan = ViewBindings.findChildViewById(rootView, id);
      if (textPlan == null) {
        break missingId;
      }

      id = R.id.textRest2;
      FilledTextWidget textRest2 = ViewBindings.findChildViewById(rootView, id);
      if (textRest2 == null) {
        break missingId;
      }

      id = R.id.viewMain;
      TableLayout viewMain = ViewBindings.findChildViewById(rootView, id);
      if (viewMain == null) {
        break missingId;
      }

      id = R.id.viewReq;
      RequisitesWidget viewReq = ViewBindings.findChildViewById(rootView, id);
      if (viewReq == null) {
        break missingId;
      }

      id = R.id.widgetPhotos;
      CarouselPhotosWidget widgetPhotos = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhotos == null) {
        break missingId;
      }

      id = R.id.widgetPriceType;
      PriceTypeWidget widgetPriceType = ViewBindings.findChildViewById(rootView, id);
      if (widgetPriceType == null) {
        break missingId;
      }

      // Runs only when all nineteen lookups have succeeded. The cast throws ClassCastException if
      // the layout's root is not a LinearLayout.
      return new OrderItem54Binding((LinearLayout) rootView, EditBonus, EditClientFacing,
          EditClientRest, EditCount, TextGoodName, WidgetUnit, editPrice, keybMain,
          rowClientRestFacing, rowHistoryPlan, rowRest, textHistory, textLongDescr, textPlan,
          textRest2, viewMain, viewReq, widgetPhotos, widgetPriceType);
    }
    // Checks run in field order and stop at the first null. For example, if textHistory and
    // widgetPhotos are both missing, only the textHistory resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
