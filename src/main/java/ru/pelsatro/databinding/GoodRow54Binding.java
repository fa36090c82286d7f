/*
 * Holds typed references to fourteen child views of a good_row_54 layout whose root is a
 * LinearLayout: a check box, a clickable card, four LinearLayout containers, seven numbered text
 * cells and a title. Callers either use inflate, which passes the new root to bind, or call bind
 * on a view they already have. bind finds every child once by ID in a fixed order. It either
 * returns a fully populated instance or throws, naming the first ID it could not find.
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

public final class GoodRow54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from R.id.card_row, the one ID in this class whose spelling differs from its field name,
   * so a rename in the layout means editing that lookup.
   */
  @NonNull
  public final LinearLayout cardRow;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final MaterialCardView clickableItem;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final LinearLayout layoutTitle;

  @NonNull
  public final LinearLayout layoutWide;

  @NonNull
  public final TextView textCell1;

  @NonNull
  public final TextView textCell2;

  @NonNull
  public final TextView textCell3;

  @NonNull
  public final TextView textCell4;

  @NonNull
  public final TextView textCell5;

  @NonNull
  public final TextView textCell6;

  @NonNull
  public final TextView textCell7;

  @NonNull
  public final TextView textTitle;

  /**
   * Arguments follow the same order as the lookups in bind. The constructor is private, so
   * instances come only from bind.
   */
  private GoodRow54Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardRow,
      @NonNull CheckBox checkMark, @NonNull MaterialCardView clickableItem,
      @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
      @NonNull LinearLayout layoutWide, @NonNull TextView textCell1, @NonNull TextView textCell2,
      @NonNull TextView textCell3, @NonNull TextView textCell4, @NonNull TextView textCell5,
      @NonNull TextView textCell6, @NonNull TextView textCell7, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.cardRow = cardRow;
    this.checkMark = checkMark;
    this.clickableItem = clickableItem;
    this.layout1 = layout1;
    this.layoutTitle = layoutTitle;
    this.layoutWide = layoutWide;
    this.textCell1 = textCell1;
    this.textCell2 = textCell2;
    this.textCell3 = textCell3;
    this.textCell4 = textCell4;
    this.textCell5 = textCell5;
    this.textCell6 = textCell6;
    this.textCell7 = textCell7;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoodRow54Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and is not attached; the
    // caller must add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodRow54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false even when attachToParent is true, so parent is used
    // only for layout params and the separate addView below does the attaching. Attaching with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.good_row_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodRow54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each of the fourteen lookups, so a break carries the ID of the first
    // missing view out of the block; views after it are never searched.
    missingId: {
      id = R.id.card_row;
      LinearLayout cardRow = ViewBindings.findChildViewById(rootView, id);
      if (cardRow == null) {
        break missingId;
      }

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

      id = R.id.layout1;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.layoutTitle;
      LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.layoutWide;
      LinearLayout layoutWide = ViewBindings.findChildViewById(rootView, id);
      if (layoutWide == null) {
        break missingId;
      }

      id = R.id.textCell1;
      TextView textCell1 = ViewBindings.findChildViewById(rootView, id);
      if (textCell1 == null) {
        break missingId;
      }

      id = R.id.textCell2;
      TextView textCell2 = ViewBindings.findChildViewById(rootView, id);
      if (textCell2 == null) {
        break missingId;
      }

      id = R.id.textCell3;
      TextView textCell3 = ViewBindings.findChildViewById(rootView, id);
      if (textCell3 == null) {
        break missingId;
      }

      id = R.id.textCell4;
      TextView textCell4 = ViewBindings.findChildViewById(rootView, id);
      if (textCell4 == null) {
        break missingId;
      }

      id = R.id.textCell5;
      TextView textCell5 = ViewBindings.findChildViewById(rootView, id);
      if (textCell5 == null) {
        break missingId;
      }

      id = R.id.textCell6;
      TextView textCell6 = ViewBindings.findChildViewById(rootView, id);
      if (textCell6 == null) {
        break missingId;
      }

      id = R.id.textCell7;
      TextView textCell7 = ViewBindings.findChildViewById(rootView, id);
      if (textCell7 == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // All fourteen children exist at this point, but the cast still assumes the root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new GoodRow54Binding((LinearLayout) rootView, cardRow, checkMark, clickableItem,
          layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3, textCell4, textCell5,
          textCell6, textCell7, textTitle);
    }
    // Only a break reaches here. getResourceName turns the integer ID into its resource name, for
    // example the card_row entry, so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
