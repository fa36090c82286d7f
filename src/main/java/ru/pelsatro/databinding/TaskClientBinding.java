/*
 * Binds the task_client layout, rooted in a MaterialCardView, and exposes two LinearLayout
 * containers, two Buttons and two TextViews as final fields. A caller gets an instance from
 * inflate, which inflates the layout and calls bind, or from bind on an existing tree. bind looks
 * up the six children in field order and returns only when all six are present; otherwise it
 * throws with the name of the first missing id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class TaskClientBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout areaItems;

  @NonNull
  public final Button buttonCollapse;

  @NonNull
  public final Button buttonMenu;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final TextView textAddress;

  @NonNull
  public final TextView textClient;

  private TaskClientBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout areaItems,
      @NonNull Button buttonCollapse, @NonNull Button buttonMenu, @NonNull LinearLayout list,
      @NonNull TextView textAddress, @NonNull TextView textClient) {
    this.rootView = rootView;
    this.areaItems = areaItems;
    this.buttonCollapse = buttonCollapse;
    this.buttonMenu = buttonMenu;
    this.list = list;
    this.textAddress = textAddress;
    this.textClient = textClient;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskClientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.task_client, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskClientBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.areaItems;
      // findChildViewById searches the root's children and their descendants but not the root
      // itself, so an id placed on the card itself would not be found. If two descendants share an
      // id, the first match in child order wins.
      LinearLayout areaItems = ViewBindings.findChildViewById(rootView, id);
      if (areaItems == null) {
        break missingId;
      }

      id = R.id.buttonCollapse;
      Button buttonCollapse = ViewBindings.findChildViewById(rootView, id);
      if (buttonCollapse == null) {
        break missingId;
      }

      id = R.id.buttonMenu;
      Button buttonMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonMenu == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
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

      // The root is cast to MaterialCardView only after all lookups have succeeded. A root of
      // another type therefore fails with ClassCastException even when every child was found.
      return new TaskClientBinding((MaterialCardView) rootView, areaItems, buttonCollapse,
          buttonMenu, list, textAddress, textClient);
    }
    // Example: if the tree has areaItems and buttonCollapse but no buttonMenu, id holds
    // R.id.buttonMenu at the break and the message names that entry. The ids for list, textAddress
    // and textClient are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
