/*
 * Binds the child views of the anketa_row_54 layout, a LinearLayout root holding three nested
 * LinearLayouts, a title and ten numbered text cells, to final fields. inflate builds the tree
 * from R.layout.anketa_row_54 and passes its root to bind. bind looks up fourteen children by ID
 * and constructs the binding only if all are present. Otherwise it throws a NullPointerException
 * naming the first missing ID.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

/**
 * Each field is final and non-null once an instance exists, because only bind calls the private
 * constructor, and only after checking every view.
 */
public final class AnketaRow54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final LinearLayout layout3;

  @NonNull
  public final LinearLayout layoutWide;

  @NonNull
  public final TextView textCell1;

  /**
   * Declared between textCell1 and textCell2 because names are ordered as strings: "textCell10"
   * shares the prefix "textCell1" and is longer, so it sorts before "textCell2".
   */
  @NonNull
  public final TextView textCell10;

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
  public final TextView textCell8;

  @NonNull
  public final TextView textCell9;

  @NonNull
  public final TextView textTitle;

  /**
   * The argument order mirrors the field order, including textCell10 after textCell1. Swapping two
   * cells in the call inside bind would compile, since all are TextViews, but would bind the wrong
   * cells.
   */
  private AnketaRow54Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout layout1,
      @NonNull LinearLayout layout3, @NonNull LinearLayout layoutWide, @NonNull TextView textCell1,
      @NonNull TextView textCell10, @NonNull TextView textCell2, @NonNull TextView textCell3,
      @NonNull TextView textCell4, @NonNull TextView textCell5, @NonNull TextView textCell6,
      @NonNull TextView textCell7, @NonNull TextView textCell8, @NonNull TextView textCell9,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.layout1 = layout1;
    this.layout3 = layout3;
    this.layoutWide = layoutWide;
    this.textCell1 = textCell1;
    this.textCell10 = textCell10;
    this.textCell2 = textCell2;
    this.textCell3 = textCell3;
    this.textCell4 = textCell4;
    this.textCell5 = textCell5;
    this.textCell6 = textCell6;
    this.textCell7 = textCell7;
    this.textCell8 = textCell8;
    this.textCell9 = textCell9;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnketaRow54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnketaRow54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the row root itself while still letting
    // parent supply its LayoutParams. The view is attached below only on request.
    View root = inflater.inflate(R.layout.anketa_row_54, parent, false);
    if (attachToParent) {
      // parent must be non-null here. With attachToParent true and a null parent, this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnketaRow54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is reassigned before each lookup so that, after a break, it names exactly the child
      // that was not found.
      id = R.id.layout1;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.layout3;
      LinearLayout layout3 = ViewBindings.findChildViewById(rootView, id);
      if (layout3 == null) {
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

      // Looked up second, right after textCell1, following the string order in which "textCell10"
      // precedes "textCell2".
      id = R.id.textCell10;
      TextView textCell10 = ViewBindings.findChildViewById(rootView, id);
      if (textCell10 == null) {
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

      id = R.id.textCell8;
      TextView textCell8 = ViewBindings.findChildViewById(rootView, id);
      if (textCell8 == null) {
        break missingId;
      }

      id = R.id.textCell9;
      TextView textCell9 = ViewBindings.findChildViewById(rootView, id);
      if (textCell9 == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound tree is not a LinearLayout,
      // rather than reporting a missing ID.
      return new AnketaRow54Binding((LinearLayout) rootView, layout1, layout3, layoutWide,
          textCell1, textCell10, textCell2, textCell3, textCell4, textCell5, textCell6, textCell7,
          textCell8, textCell9, textTitle);
    }
    // Reached only through a break. The unfound ID is turned into its package:id/entry name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
