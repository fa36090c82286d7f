/*
 * Binds the order_client_54 layout to typed fields so that callers reach its buttons, text views
 * and order widgets without their own findViewById calls. The two inflate overloads build the view
 * tree and pass it to bind. bind looks up each required child by ID, in a fixed order, and either
 * builds the object or throws, naming the first ID it could not find. The root LinearLayout is
 * kept privately for getRoot and is also exposed as fragmentOrderClient. All fields are final, so
 * a binding always points at the one view tree it was built from.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.DiscountWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.PriceTypeWidget;

public final class OrderClient54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonBackgroundSend;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonStopBackgroundSend;

  @NonNull
  public final Flow flow1;

  /**
   * bind never searches for this view. It takes the root view itself, so this field and getRoot()
   * return the same instance.
   */
  @NonNull
  public final LinearLayout fragmentOrderClient;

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

  private OrderClient54Binding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonSend,
      @NonNull MaterialButton buttonStopBackgroundSend, @NonNull Flow flow1,
      @NonNull LinearLayout fragmentOrderClient, @NonNull TextView textAboutClient,
      @NonNull TextView textBackgroundSend, @NonNull TextView textDocNum,
      @NonNull ClientWidget widgetClient, @NonNull ContractWidget widgetContract,
      @NonNull DiscountWidget widgetDiscount, @NonNull DateWidget widgetDocDate,
      @NonNull FirmWidget widgetFirm, @NonNull CheckBoxWidget widgetPassable,
      @NonNull PriceTypeWidget widgetPriceType) {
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
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderClient54Binding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes cannot be resolved into LayoutParams for
    // any container. Use the three-argument overload when the view will be placed in a known
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderClient54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. parent is still passed so the root gets
    // LayoutParams that fit that parent's type, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.order_client_54, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderClient54Binding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that after a break it still holds the ID whose
    // lookup failed. Each step assigns it before searching.
    int id;
    // A break out of this block skips the constructor and falls through to the error path.
    // Finishing the block normally always returns.
    missingId: {
      id = R.id.buttonBackgroundSend;
      // findChildViewById searches the subtrees under rootView's children, not rootView itself. It
      // returns null when no view has the ID, or when rootView is not a ViewGroup.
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

      // The root carries this element's ID, and the child search would not find it, so the root is
      // cast instead. The cast throws ClassCastException if the layout root is not a LinearLayout,
      // and id is not updated for this step.
      LinearLayout fragmentOrderClient = (LinearLayout) rootView;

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

      // Reached only when all fourteen lookups have succeeded. The same root object is passed
      // twice, once as the private root and once as fragmentOrderClient.
      return new OrderClient54Binding((LinearLayout) rootView, buttonBackgroundSend, buttonSend,
          buttonStopBackgroundSend, flow1, fragmentOrderClient, textAboutClient,
          textBackgroundSend, textDocNum, widgetClient, widgetContract, widgetDiscount,
          widgetDocDate, widgetFirm, widgetPassable, widgetPriceType);
    }
    // Lookups stop at the first failure, so only one missing view is reported even when several
    // are absent. For example, if widgetFirm is null, id still holds R.id.widgetFirm, and
    // getResourceName turns it into a package:id/widgetFirm style name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
