/*
 * Binds the client section of an order, layout order_client_55, whose root is a TableLayout with
 * fifteen required descendants: three buttons, a Flow helper, three text views and eight custom
 * widgets. Callers get an instance through an inflate overload or by passing an already inflated
 * view to bind. bind looks up each descendant in field order and returns a fully populated holder,
 * or throws with the resource name of the first view it could not find. All sixteen public fields
 * are final and set once, in the private constructor.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.DiscountWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;
import ru.pelsatro.dbwidgets.StorageWidget;
import ru.belrorex.R;

public final class OrderClient55Binding implements ViewBinding {
  /**
   * Returned by getRoot; it refers to the same TableLayout as fragmentOrderClient.
   */
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final MaterialButton buttonBackgroundSend;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonStopBackgroundSend;

  /**
   * A Flow helper is itself a View with an id, so it is looked up like the others and must be
   * present in the layout for bind to succeed.
   */
  @NonNull
  public final Flow flow1;

  /**
   * Not a looked-up child: bind casts the root to TableLayout for this field, so it and getRoot
   * return the same instance.
   */
  @NonNull
  public final TableLayout fragmentOrderClient;

  @NonNull
  public final TextView textAboutClient;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final ClientWidget widgetClient;

  @NonNull
  public final ContractWidget widgetContract;

  @NonNull
  public final DiscountWidget widgetDiscount;

  @NonNull
  public final DateWidget widgetDocDate;

  @NonNull
  public final FirmWidget widgetFirm;

  @NonNull
  public final CheckBoxWidget widgetPassable;

  @NonNull
  public final PriceTypeWidget widgetPriceType;

  @NonNull
  public final StorageWidget widgetStorage;

  private OrderClient55Binding(
      @NonNull TableLayout rootView,
      @NonNull MaterialButton buttonBackgroundSend,
      @NonNull MaterialButton buttonSend,
      @NonNull MaterialButton buttonStopBackgroundSend,
      @NonNull Flow flow1,
      @NonNull TableLayout fragmentOrderClient,
      @NonNull TextView textAboutClient,
      @NonNull TextView textBackgroundSend,
      @NonNull TextView textDocNum,
      @NonNull ClientWidget widgetClient,
      @NonNull ContractWidget widgetContract,
      @NonNull DiscountWidget widgetDiscount,
      @NonNull DateWidget widgetDocDate,
      @NonNull FirmWidget widgetFirm,
      @NonNull CheckBoxWidget widgetPassable,
      @NonNull PriceTypeWidget widgetPriceType,
      @NonNull StorageWidget widgetStorage) {
    this.rootView = rootView;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.flow1 = flow1;
    this.fragmentOrderClient = fragmentOrderClient;
    this.textAboutClient = textAboutClient;
    this.textBackgroundSend = textBackgroundSend;
    this.textDocNum = textDocNum;
    this.widgetClient = widgetClient;
    this.widgetContract = widgetContract;
    this.widgetDiscount = widgetDiscount;
    this.widgetDocDate = widgetDocDate;
    this.widgetFirm = widgetFirm;
    this.widgetPassable = widgetPassable;
    this.widgetPriceType = widgetPriceType;
    this.widgetStorage = widgetStorage;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderClient55Binding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to resolve the root's layout_ attributes
    // against; use the three-argument overload when those params matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderClient55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so the parent still supplies layout
    // params during inflation, and attaching happens below; attachToParent true with a null parent
    // throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.order_client_55, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from order_client_55. ViewBindings.findChildViewById
   * searches the descendants of rootView, which is why the root itself is cast rather than looked
   * up.
   */
  @NonNull
  public static OrderClient55Binding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      id = R.id.buttonBackgroundSend;
      MaterialButton buttonBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackgroundSend == null) {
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

      // The cast comes after the flow1 check. When the root is not a TableLayout, a layout that is
      // also missing one of the first four views still reports that missing view; otherwise the
      // ClassCastException is raised here.
      TableLayout fragmentOrderClient = (TableLayout) rootView;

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

      // Example: if textDocNum is removed from the layout, the first six lookups succeed, id
      // becomes R.id.textDocNum, the null check breaks out, and the message ends with a name of
      // the form package:id/textDocNum.
      id = R.id.textDocNum;
      TextView textDocNum = ViewBindings.findChildViewById(rootView, id);
      if (textDocNum == null) {
        break missingId;
      }

      id = R.id.widgetClient;
      ClientWidget widgetClient = ViewBindings.findChildViewById(rootView, id);
      if (widgetClient == null) {
        break missingId;
      }

      id = R.id.widgetContract;
      ContractWidget widgetContract = ViewBindings.findChildViewById(rootView, id);
      if (widgetContract == null) {
        break missingId;
      }

      id = R.id.widgetDiscount;
      DiscountWidget widgetDiscount = ViewBindings.findChildViewById(rootView, id);
      if (widgetDiscount == null) {
        break missingId;
      }

      id = R.id.widgetDocDate;
      DateWidget widgetDocDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDocDate == null) {
        break missingId;
      }

      id = R.id.widgetFirm;
      FirmWidget widgetFirm = ViewBindings.findChildViewById(rootView, id);
      if (widgetFirm == null) {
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

      id = R.id.widgetStorage;
      StorageWidget widgetStorage = ViewBindings.findChildViewById(rootView, id);
      if (widgetStorage == null) {
        break missingId;
      }

      // The root is passed twice in effect, once as the root and once more through
      // fragmentOrderClient, which was cast from the same view.
      return new OrderClient55Binding((TableLayout) rootView, buttonBackgroundSend, buttonSend,
          buttonStopBackgroundSend, flow1, fragmentOrderClient, textAboutClient,
          textBackgroundSend, textDocNum, widgetClient, widgetContract, widgetDiscount,
          widgetDocDate, widgetFirm, widgetPassable, widgetPriceType, widgetStorage);
    }
    // Reached only by a break, because a complete set of views returns inside the block.
    // getResourceName turns the numeric id into its package:type/entry name so the exception text
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
