/*
 * Binds the order_filter_54 layout to typed fields: eight checkboxes, a confirm button and a
 * label. inflate builds the view tree from the layout resource and hands it to bind. bind resolves
 * every child by ID in a fixed order and constructs the binding only if all are present. Otherwise
 * it throws with the resource name of the first missing ID. The fields are final and refer to the
 * views of the single tree passed to bind.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.pelsatro.R;

public final class OrderFilter54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkChannel;

  @NonNull
  public final CheckBox checkColored;

  @NonNull
  public final CheckBox checkHistory;

  @NonNull
  public final CheckBox checkLowLabels;

  @NonNull
  public final CheckBox checkPresent;

  @NonNull
  public final CheckBox checkPrice;

  @NonNull
  public final CheckBox checkSave;

  @NonNull
  public final CheckBox checkSpecialPrice;

  /**
   * The layout ID is filter_success, which is why bind looks this field up as R.id.filter_success
   * and not under a camel-case ID.
   */
  @NonNull
  public final MaterialButton filterSuccess;

  @NonNull
  public final TextView labelSave;

  /**
   * Private, so instances come only from bind, after each view has been checked for null.
   */
  private OrderFilter54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkChannel,
      @NonNull CheckBox checkColored, @NonNull CheckBox checkHistory,
      @NonNull CheckBox checkLowLabels, @NonNull CheckBox checkPresent, @NonNull CheckBox checkPrice,
      @NonNull CheckBox checkSave, @NonNull CheckBox checkSpecialPrice,
      @NonNull MaterialButton filterSuccess, @NonNull TextView labelSave) {
    this.rootView = rootView;
    this.checkChannel = checkChannel;
    this.checkColored = checkColored;
    this.checkHistory = checkHistory;
    this.checkLowLabels = checkLowLabels;
    this.checkPresent = checkPresent;
    this.checkPrice = checkPrice;
    this.checkSave = checkSave;
    this.checkSpecialPrice = checkSpecialPrice;
    this.filterSuccess = filterSuccess;
    this.labelSave = labelSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderFilter54Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching: the root's own layout_* attributes are not turned into
    // LayoutParams until some caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderFilter54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the explicit addView below. The parent argument still decides which
    // LayoutParams type the root receives.
    View root = inflater.inflate(R.layout.order_filter_54, parent, false);
    // Calling with attachToParent true and a null parent fails at addView, so a parent is required
    // in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderFilter54Binding bind(@NonNull View rootView) {
    int id;
    // Each step records the ID before searching, so a break leaves id naming the view that was not
    // found.
    missingId: {
      id = R.id.checkChannel;
      // The search covers the subtrees under rootView's children, so checkboxes nested inside
      // inner layouts are still found.
      CheckBox checkChannel = ViewBindings.findChildViewById(rootView, id);
      if (checkChannel == null) {
        break missingId;
      }

      id = R.id.checkColored;
      CheckBox checkColored = ViewBindings.findChildViewById(rootView, id);
      if (checkColored == null) {
        break missingId;
      }

      id = R.id.checkHistory;
      CheckBox checkHistory = ViewBindings.findChildViewById(rootView, id);
      if (checkHistory == null) {
        break missingId;
      }

      id = R.id.checkLowLabels;
      CheckBox checkLowLabels = ViewBindings.findChildViewById(rootView, id);
      if (checkLowLabels == null) {
        break missingId;
      }

      id = R.id.checkPresent;
      CheckBox checkPresent = ViewBindings.findChildViewById(rootView, id);
      if (checkPresent == null) {
        break missingId;
      }

      id = R.id.checkPrice;
      CheckBox checkPrice = ViewBindings.findChildViewById(rootView, id);
      if (checkPrice == null) {
        break missingId;
      }

      id = R.id.checkSave;
      CheckBox checkSave = ViewBindings.findChildViewById(rootView, id);
      if (checkSave == null) {
        break missingId;
      }

      id = R.id.checkSpecialPrice;
      CheckBox checkSpecialPrice = ViewBindings.findChildViewById(rootView, id);
      if (checkSpecialPrice == null) {
        break missingId;
      }

      id = R.id.filter_success;
      MaterialButton filterSuccess = ViewBindings.findChildViewById(rootView, id);
      if (filterSuccess == null) {
        break missingId;
      }

      id = R.id.labelSave;
      TextView labelSave = ViewBindings.findChildViewById(rootView, id);
      if (labelSave == null) {
        break missingId;
      }

      // Runs only when all ten lookups succeeded. The cast assumes the layout root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new OrderFilter54Binding((LinearLayout) rootView, checkChannel, checkColored,
          checkHistory, checkLowLabels, checkPresent, checkPrice, checkSave, checkSpecialPrice,
          filterSuccess, labelSave);
    }
    // Only the first missing ID is reported. For example, if both checkPrice and labelSave are
    // absent, the message names checkPrice, because the search stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
