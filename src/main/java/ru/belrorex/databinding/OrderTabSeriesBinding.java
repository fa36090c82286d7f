/*
 * Binds the order_tab_series layout, a LinearLayout root holding a HiddenScannerWidget and a
 * RecyclerView, to typed fields. The inflate overloads build the tree and pass it to bind. bind
 * looks up both children by id, layoutBarcode first, and throws with the name of the first one it
 * cannot find.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.belrorex.R;

public final class OrderTabSeriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HiddenScannerWidget layoutBarcode;

  @NonNull
  public final RecyclerView recyclerView;

  private OrderTabSeriesBinding(@NonNull LinearLayout rootView,
      @NonNull HiddenScannerWidget layoutBarcode, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.layoutBarcode = layoutBarcode;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderTabSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderTabSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachment off and attaches by hand afterward, so bind receives the layout
    // root and not the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.order_tab_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderTabSeriesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.layoutBarcode;
      HiddenScannerWidget layoutBarcode = ViewBindings.findChildViewById(rootView, id);
      if (layoutBarcode == null) {
        break missingId;
      }

      // The lookup uses the resource id recycler_view, not the field's name, so the layout must
      // keep that id.
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast requires the layout root to be a
      // LinearLayout.
      return new OrderTabSeriesBinding((LinearLayout) rootView, layoutBarcode, recyclerView);
    }
    // Turns the id of the first absent view into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
