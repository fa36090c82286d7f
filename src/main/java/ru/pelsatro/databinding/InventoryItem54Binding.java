/*
 * Holds direct references to the views of the inventory_item_54 layout so callers can reach them
 * without repeated lookups. Either inflate variant creates the layout and hands its root to bind.
 * bind looks up each required child by id and builds the object only when all seven are present;
 * otherwise it throws a NullPointerException that names the first missing id. The root must be a
 * LinearLayout, and the fields are fixed at construction, so one instance stays tied to the view
 * tree it was bound to.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.DecimalKeyboardWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.UnitWidget;

public final class InventoryItem54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText EditCount;

  @NonNull
  public final TextView TextGoodName;

  @NonNull
  public final UnitWidget WidgetUnit;

  @NonNull
  public final DecimalKeyboardWidget keybMain;

  @NonNull
  public final TextView textCoef;

  @NonNull
  public final TextView textLongDescr;

  @NonNull
  public final TableLayout viewMain;

  private InventoryItem54Binding(@NonNull LinearLayout rootView, @NonNull EditText EditCount,
      @NonNull TextView TextGoodName, @NonNull UnitWidget WidgetUnit,
      @NonNull DecimalKeyboardWidget keybMain, @NonNull TextView textCoef,
      @NonNull TextView textLongDescr, @NonNull TableLayout viewMain) {
    this.rootView = rootView;
    this.EditCount = EditCount;
    this.TextGoodName = TextGoodName;
    this.WidgetUnit = WidgetUnit;
    this.keybMain = keybMain;
    this.textCoef = textCoef;
    this.textLongDescr = textLongDescr;
    this.viewMain = viewMain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InventoryItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InventoryItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attachment is deferred, so the inflater can build layout
    // params for the root from the parent's type. Attaching here instead would make inflate return
    // the parent rather than the item root that bind needs.
    View root = inflater.inflate(R.layout.inventory_item_54, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InventoryItem54Binding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so on a break id still holds the one that was not
    // found. With both EditCount and viewMain absent, EditCount is reported because it is checked
    // first.
    missingId: {
      id = R.id.EditCount;
      EditText EditCount = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.keybMain;
      DecimalKeyboardWidget keybMain = ViewBindings.findChildViewById(rootView, id);
      if (keybMain == null) {
        break missingId;
      }

      id = R.id.textCoef;
      TextView textCoef = ViewBindings.findChildViewById(rootView, id);
      if (textCoef == null) {
        break missingId;
      }

      id = R.id.textLongDescr;
      TextView textLongDescr = ViewBindings.findChildViewById(rootView, id);
      if (textLongDescr == null) {
        break missingId;
      }

      id = R.id.viewMain;
      TableLayout viewMain = ViewBindings.findChildViewById(rootView, id);
      if (viewMain == null) {
        break missingId;
      }

      return new InventoryItem54Binding((LinearLayout) rootView, EditCount, TextGoodName,
          WidgetUnit, keybMain, textCoef, textLongDescr, viewMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
