/*
 * Binds the client_row_54 layout, a LinearLayout root containing a CheckBox, a MaterialCardView,
 * two TextViews and a view held only as View. Both inflate overloads end in bind, which fetches
 * the five children by id in field order. bind either returns a binding holding all of them or
 * throws with the name of the first id it could not find.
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

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class ClientRow54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final MaterialCardView clickableItem;

  @NonNull
  public final TextView textAddress;

  @NonNull
  public final TextView textClient;

  /**
   * Typed only as View, so only View methods are available through this field without a cast.
   */
  @NonNull
  public final View textTab;

  private ClientRow54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
      @NonNull MaterialCardView clickableItem, @NonNull TextView textAddress,
      @NonNull TextView textClient, @NonNull View textTab) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.clickableItem = clickableItem;
    this.textAddress = textAddress;
    this.textClient = textClient;
    this.textTab = textTab;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClientRow54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClientRow54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attaching is a separate step, so the returned
    // root stays the LinearLayout. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.client_row_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClientRow54Binding bind(@NonNull View rootView) {
    int id;
    // Each check sets id before its lookup, so a break leaves the failing id for the error below.
    missingId: {
      id = R.id.checkMark;
      CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.clickableItem;
      MaterialCardView clickableItem = ViewBindings.findChildViewById(rootView, id);
      if (clickableItem == null) {
        break missingId;
      }

      id = R.id.textAddress;
      TextView textAddress = ViewBindings.findChildViewById(rootView, id);
      if (textAddress == null) {
        break missingId;
      }

      id = R.id.textClient;
      TextView textClient = ViewBindings.findChildViewById(rootView, id);
      if (textClient == null) {
        break missingId;
      }

      id = R.id.textTab;
      View textTab = ViewBindings.findChildViewById(rootView, id);
      if (textTab == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, so a row inflated from a layout with a different
      // root type fails here with ClassCastException.
      return new ClientRow54Binding((LinearLayout) rootView, checkMark, clickableItem, textAddress,
          textClient, textTab);
    }
    // Example: if only textTab is missing, four lookups pass and the fifth breaks, so the message
    // ends in id/textTab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
