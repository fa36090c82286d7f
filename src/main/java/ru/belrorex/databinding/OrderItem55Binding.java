/*
 * Binds the order line editor, layout order_item_55, whose LinearLayout root holds twenty-two
 * required descendants: outlined and filled text widgets, table rows, a TableLayout, a decimal
 * keyboard, a photo carousel and several custom selector widgets. The inflate overloads create the
 * view and hand it to bind. bind resolves each descendant in the same order as the fields and
 * returns the holder only when all are found; otherwise it throws naming the first missing id.
 * Some field names start with a capital letter, and the lookup uses the ids exactly as spelled.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.FilledTextWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.DecimalKeyboardWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.dbwidgets.DiscountWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.pelsatro.dbwidgets.UnitWidget;
import ru.belrorex.R;

public final class OrderItem55Binding implements ViewBinding {
  /**
   * Not exposed as a public field; only getRoot returns the root, which bind casts to
   * LinearLayout.
   */
  private final LinearLayout rootView;

  public final OutlinedTextWidget EditBonus;

  public final OutlinedTextWidget EditClientFacing;

  public final OutlinedTextWidget EditClientRest;

  public final OutlinedTextWidget EditCount;

  public final TextView TextGoodName;

  public final UnitWidget WidgetUnit;

  public final OutlinedTextWidget editPrice;

  public final DecimalKeyboardWidget keybMain;

  /**
   * The three TableRow fields are required like every other view. Hiding a row through visibility
   * keeps bind working, because lookups also find GONE views, but removing a row from the layout
   * makes bind throw.
   */
  public final TableRow rowClientRestFacing;

  public final TableRow rowHistoryPlan;

  public final TableRow rowRest;

  public final OutlinedTextWidget sum;

  public final TextView textHistory;

  public final TextView textLongDescr;

  public final FilledTextWidget textPlan;

  public final FilledTextWidget textRest2;

  /**
   * A descendant TableLayout, not the root. Views nested inside it are still found, because each
   * lookup searches the whole subtree below the root.
   */
  public final TableLayout viewMain;

  public final RequisitesWidget viewReq;

  public final DiscountWidget widgetDiscount;

  public final CarouselPhotosWidget widgetPhotos;

  public final PriceTypeWidget widgetPriceType;

  public final StorageWidget widgetStorage;

  /**
   * Takes the root followed by the twenty-two views in field order. bind must pass them in this
   * exact sequence, since several neighbouring parameters share a type and a swap would not be
   * caught when the code is compiled.
   */
  private OrderItem55Binding(LinearLayout rootView, OutlinedTextWidget EditBonus,
      OutlinedTextWidget EditClientFacing, OutlinedTextWidget EditClientRest,
      OutlinedTextWidget EditCount, TextView TextGoodName, UnitWidget WidgetUnit,
      OutlinedTextWidget editPrice, DecimalKeyboardWidget keybMain,
      TableRow rowClientRestFacing, TableRow rowHistoryPlan, TableRow rowRest,
      OutlinedTextWidget sum, TextView textHistory, TextView textLongDescr,
      FilledTextWidget textPlan, FilledTextWidget textRest2, TableLayout viewMain,
      RequisitesWidget viewReq, DiscountWidget widgetDiscount, CarouselPhotosWidget widgetPhotos,
      PriceTypeWidget widgetPriceType, StorageWidget widgetStorage) {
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
    this.sum = sum;
    this.textHistory = textHistory;
    this.textLongDescr = textLongDescr;
    this.textPlan = textPlan;
    this.textRest2 = textRest2;
    this.viewMain = viewMain;
    this.viewReq = viewReq;
    this.widgetDiscount = widgetDiscount;
    this.widgetPhotos = widgetPhotos;
    this.widgetPriceType = widgetPriceType;
    this.widgetStorage = widgetStorage;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static OrderItem55Binding inflate(LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root's layout_ attributes are not
    // resolved against any parent.
    return inflate(inflater, null, false);
  }

  public static OrderItem55Binding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so the parent still provides layout params, and the view is
    // attached manually below; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.order_item_55, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order decides which id is reported when several views are absent. For example, if
   * both EditCount and sum are missing, EditCount is checked first, so only its name appears in
   * the message.
   */
  public static OrderItem55Binding bind(View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      id = R.id.EditBonus;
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

      // keybMain must be a DecimalKeyboardWidget. Lookups assign the found view to the declared
      // type, so a view of another class under this id fails with ClassCastException rather than
      // the missing-view message.
      id = R.id.keybMain;
      DecimalKeyboardWidget keybMain = ViewBindings.findChildViewById(rootView, id);
      if (keybMain == null) {
        break missingId;
      }

      id = R.id.rowClientRestFacing;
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

      id = R.id.sum;
      OutlinedTextWidget sum = ViewBindings.findChildViewById(rootView, id);
      if (sum == null) {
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

      id = R.id.widgetDiscount;
      DiscountWidget widgetDiscount = ViewBindings.findChildViewById(rootView, id);
      if (widgetDiscount == null) {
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

      id = R.id.widgetStorage;
      StorageWidget widgetStorage = ViewBindings.findChildViewById(rootView, id);
      if (widgetStorage == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all twenty-two lookups succeed, so a
      // root of another type is reported only when no child is missing.
      return new OrderItem55Binding((LinearLayout) rootView, EditBonus, EditClientFacing,
          EditClientRest, EditCount, TextGoodName, WidgetUnit, editPrice, keybMain,
          rowClientRestFacing, rowHistoryPlan, rowRest, sum, textHistory, textLongDescr, textPlan,
          textRest2, viewMain, viewReq, widgetDiscount, widgetPhotos, widgetPriceType, widgetStorage
          );
    }
    // Reached only by a break. id still holds the last value assigned, the one whose lookup
    // returned null, and getResourceName turns it into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
