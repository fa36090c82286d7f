/*
 * Binds the second_54 layout: a LinearLayout root with one TableLayout, three TableRows, five
 * EditTexts and six TextViews somewhere below it. inflate inflates the layout and passes the root
 * to bind. bind looks up the fifteen views in constructor-parameter order and stops at the first
 * absent one, throwing a NullPointerException with its resource name. On success every public
 * field is non-null and points into the tree returned by getRoot.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Second54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names copy the layout ids exactly, including the leading capital on EditBonus,
   * EditClientFacing, EditClientRest, EditCount, TextBonus and TextGoodName. Renaming an id in the
   * layout therefore renames the field its callers use.
   */
  @NonNull
  public final EditText EditBonus;

  @NonNull
  public final EditText EditClientFacing;

  @NonNull
  public final EditText EditClientRest;

  @NonNull
  public final EditText EditCount;

  @NonNull
  public final TextView TextBonus;

  @NonNull
  public final TextView TextGoodName;

  @NonNull
  public final EditText editPrice;

  @NonNull
  public final TableRow rowClientRestFacing;

  @NonNull
  public final TableRow rowHistoryPlan;

  @NonNull
  public final TableRow rowRest;

  @NonNull
  public final TextView textHistory;

  @NonNull
  public final TextView textPlan;

  @NonNull
  public final TextView textRest1;

  @NonNull
  public final TextView textRest2;

  /**
   * Typed as the TableLayout found among the root's descendants. It is a separate view from the
   * LinearLayout held in rootView.
   */
  @NonNull
  public final TableLayout viewMain;

  private Second54Binding(@NonNull LinearLayout rootView, @NonNull EditText EditBonus,
      @NonNull EditText EditClientFacing, @NonNull EditText EditClientRest,
      @NonNull EditText EditCount, @NonNull TextView TextBonus, @NonNull TextView TextGoodName,
      @NonNull EditText editPrice, @NonNull TableRow rowClientRestFacing,
      @NonNull TableRow rowHistoryPlan, @NonNull TableRow rowRest, @NonNull TextView textHistory,
      @NonNull TextView textPlan, @NonNull TextView textRest1, @NonNull TextView textRest2,
      @NonNull TableLayout viewMain) {
    this.rootView = rootView;
    this.EditBonus = EditBonus;
    this.EditClientFacing = EditClientFacing;
    this.EditClientRest = EditClientRest;
    this.EditCount = EditCount;
    this.TextBonus = TextBonus;
    this.TextGoodName = TextGoodName;
    this.editPrice = editPrice;
    this.rowClientRestFacing = rowClientRestFacing;
    this.rowHistoryPlan = rowHistoryPlan;
    this.rowRest = rowRest;
    this.textHistory = textHistory;
    this.textPlan = textPlan;
    this.textRest1 = textRest1;
    this.textRest2 = textRest2;
    this.viewMain = viewMain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Second54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Second54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for its layout params but never attached by the inflater, so bind
    // receives the layout root. If attachToParent is true with a null parent, the call fails at
    // addView.
    View root = inflater.inflate(R.layout.second_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Second54Binding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // findChildViewById searches each child of the root and its subtree in child order and
      // returns the first match. The root itself is never examined.
      id = R.id.EditBonus;
      EditText EditBonus = ViewBindings.findChildViewById(rootView, id);
      if (EditBonus == null) {
        break missingId;
      }

      id = R.id.EditClientFacing;
      EditText EditClientFacing = ViewBindings.findChildViewById(rootView, id);
      if (EditClientFacing == null) {
        break missingId;
      }

      id = R.id.EditClientRest;
      EditText EditClientRest = ViewBindings.findChildViewById(rootView, id);
      if (EditClientRest == null) {
        break missingId;
      }

      id = R.id.EditCount;
      EditText EditCount = ViewBindings.findChildViewById(rootView, id);
      if (EditCount == null) {
        break missingId;
      }

      id = R.id.TextBonus;
      TextView TextBonus = ViewBindings.findChildViewById(rootView, id);
      if (TextBonus == null) {
        break missingId;
      }

      id = R.id.TextGoodName;
      TextView TextGoodName = ViewBindings.findChildViewById(rootView, id);
      if (TextGoodName == null) {
        break missingId;
      }

      id = R.id.editPrice;
      EditText editPrice = ViewBindings.findChildViewById(rootView, id);
      if (editPrice == null) {
        break missingId;
      }

      id = R.id.rowClientRestFacing;
      // Assigned as a TableRow, so the view with this id must be a TableRow or a subclass.
      // Otherwise the assignment throws ClassCastException rather than reaching the missing-view
      // error. The same holds for each typed lookup here.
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

      id = R.id.textPlan;
      TextView textPlan = ViewBindings.findChildViewById(rootView, id);
      if (textPlan == null) {
        break missingId;
      }

      id = R.id.textRest1;
      TextView textRest1 = ViewBindings.findChildViewById(rootView, id);
      if (textRest1 == null) {
        break missingId;
      }

      id = R.id.textRest2;
      TextView textRest2 = ViewBindings.findChildViewById(rootView, id);
      if (textRest2 == null) {
        break missingId;
      }

      id = R.id.viewMain;
      TableLayout viewMain = ViewBindings.findChildViewById(rootView, id);
      if (viewMain == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout throws ClassCastException
      // only after every child view has been found.
      return new Second54Binding((LinearLayout) rootView, EditBonus, EditClientFacing,
          EditClientRest, EditCount, TextBonus, TextGoodName, editPrice, rowClientRestFacing,
          rowHistoryPlan, rowRest, textHistory, textPlan, textRest1, textRest2, viewMain);
    }
    // id holds the id that failed when the break happened. For example, a missing rowRest produces
    // a message naming the resource of R.id.rowRest, and the five lookups after it never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
