/*
 * Binds the order_goods_54 layout, which holds a RecyclerView list, filter buttons, a group filter
 * widget, a scanner widget and a count display. inflate creates the view tree and passes it to
 * bind. bind fetches each required child by ID and either builds the binding or throws for the
 * first missing one. The root LinearLayout is exposed both through getRoot and as
 * fragmentOrderGoods.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.GoodGroupWidget;

public final class OrderGoods54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The capitalised name follows the layout ID GoodsView exactly, and bind looks it up as
   * R.id.GoodsView.
   */
  @NonNull
  public final RecyclerView GoodsView;

  @NonNull
  public final MaterialButton buttonFilter;

  @NonNull
  public final MaterialButton buttonNoFilter;

  /**
   * Not found by search: bind casts the root to fill this field, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout fragmentOrderGoods;

  @NonNull
  public final HiddenScannerWidget layoutBarcode;

  @NonNull
  public final LinearLayout layoutFilterBar;

  @NonNull
  public final TextView textCount;

  @NonNull
  public final ImageView viewFastCount;

  @NonNull
  public final GoodGroupWidget widgetFilter;

  /**
   * Private: bind is the only caller, and it passes nothing until every lookup has returned
   * non-null.
   */
  private OrderGoods54Binding(@NonNull LinearLayout rootView, @NonNull RecyclerView GoodsView,
      @NonNull MaterialButton buttonFilter, @NonNull MaterialButton buttonNoFilter,
      @NonNull LinearLayout fragmentOrderGoods, @NonNull HiddenScannerWidget layoutBarcode,
      @NonNull LinearLayout layoutFilterBar, @NonNull TextView textCount,
      @NonNull ImageView viewFastCount, @NonNull GoodGroupWidget widgetFilter) {
    this.rootView = rootView;
    this.GoodsView = GoodsView;
    this.buttonFilter = buttonFilter;
    this.buttonNoFilter = buttonNoFilter;
    this.fragmentOrderGoods = fragmentOrderGoods;
    this.layoutBarcode = layoutBarcode;
    this.layoutFilterBar = layoutFilterBar;
    this.textCount = textCount;
    this.viewFastCount = viewFastCount;
    this.widgetFilter = widgetFilter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderGoods54Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_* attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderGoods54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. When attachToParent is true the view is added below, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.order_goods_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderGoods54Binding bind(@NonNull View rootView) {
    // Kept outside the labeled block so the error path after it can see which lookup failed.
    int id;
    missingId: {
      id = R.id.GoodsView;
      // findChildViewById returns null if no view under the root's children has this ID. That null
      // triggers the break.
      RecyclerView GoodsView = ViewBindings.findChildViewById(rootView, id);
      if (GoodsView == null) {
        break missingId;
      }

      id = R.id.buttonFilter;
      MaterialButton buttonFilter = ViewBindings.findChildViewById(rootView, id);
      if (buttonFilter == null) {
        break missingId;
      }

      id = R.id.buttonNoFilter;
      MaterialButton buttonNoFilter = ViewBindings.findChildViewById(rootView, id);
      if (buttonNoFilter == null) {
        break missingId;
      }

      // The root itself is this element, and the child search skips the root, hence the direct
      // cast. It throws ClassCastException if the root is not a LinearLayout.
      LinearLayout fragmentOrderGoods = (LinearLayout) rootView;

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

      id = R.id.textCount;
      TextView textCount = ViewBindings.findChildViewById(rootView, id);
      if (textCount == null) {
        break missingId;
      }

      id = R.id.viewFastCount;
      ImageView viewFastCount = ViewBindings.findChildViewById(rootView, id);
      if (viewFastCount == null) {
        break missingId;
      }

      id = R.id.widgetFilter;
      GoodGroupWidget widgetFilter = ViewBindings.findChildViewById(rootView, id);
      if (widgetFilter == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed. The root appears twice: as the private root
      // and as fragmentOrderGoods.
      return new OrderGoods54Binding((LinearLayout) rootView, GoodsView, buttonFilter,
          buttonNoFilter, fragmentOrderGoods, layoutBarcode, layoutFilterBar, textCount,
          viewFastCount, widgetFilter);
    }
    // For example, if viewFastCount is absent, id still equals R.id.viewFastCount. Its resource
    // name then ends the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
