/*
 * Holds typed references to the views of the anketa_row_icon_54 layout: an AsyncImageView, three
 * LinearLayouts, a title TextView and ten numbered cell TextViews. Both inflate overloads inflate
 * that layout and pass the new root to bind, which is the only place a binding is built. bind can
 * also be called directly on a tree inflated elsewhere. It resolves every child id in a fixed
 * order and either returns a binding whose fields are all non-null or throws, naming the first id
 * it could not find. A binding keeps no state beyond these final references, so each call yields
 * an independent object tied to one view tree.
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

import ru.drarilix.multiversion.photo.AsyncImageView;
import ru.pelsatro.R;

/**
 * The private constructor means instances come only from bind, and the final fields keep a binding
 * pointing at the same views for its whole life.
 */
public final class AnketaRowIcon54Binding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which is what the ViewBinding interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AsyncImageView imagePhoto;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final LinearLayout layout3;

  @NonNull
  public final LinearLayout layoutWide;

  @NonNull
  public final TextView textCell1;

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
   * Parameters come in the order bind passes them, with the cells sorted as text (textCell1,
   * textCell10, textCell2, …), so any reordering here must be matched at the call in bind.
   */
  private AnketaRowIcon54Binding(@NonNull LinearLayout rootView,
      @NonNull AsyncImageView imagePhoto, @NonNull LinearLayout layout1,
      @NonNull LinearLayout layout3, @NonNull LinearLayout layoutWide, @NonNull TextView textCell1,
      @NonNull TextView textCell10, @NonNull TextView textCell2, @NonNull TextView textCell3,
      @NonNull TextView textCell4, @NonNull TextView textCell5, @NonNull TextView textCell6,
      @NonNull TextView textCell7, @NonNull TextView textCell8, @NonNull TextView textCell9,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.imagePhoto = imagePhoto;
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

  /**
   * Returns the same root view that bind received, already cast to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no parent-derived layout params and stays detached until the
   * caller adds it somewhere.
   */
  @NonNull
  public static AnketaRowIcon54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnketaRowIcon54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while passing false lets the inflater build layout params from the parent
    // without attaching the root. Attachment then happens only through addView below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.anketa_row_icon_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and direct binding share this one lookup path, so both fail the same way on a
    // layout without the expected ids.
    return bind(root);
  }

  @NonNull
  public static AnketaRowIcon54Binding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any break leaves the block with id still holding the lookup that failed, skipping the return
    // and falling through to the exception.
    missingId: {
      id = R.id.imagePhoto;
      // For example, if layout3 is absent, imagePhoto and layout1 are found, id becomes
      // R.id.layout3, the break fires, and the views already found are discarded.
      AsyncImageView imagePhoto = ViewBindings.findChildViewById(rootView, id);
      if (imagePhoto == null) {
        break missingId;
      }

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

      // The cast requires the root to be a LinearLayout, so a root of another type throws
      // ClassCastException here even when every child was found.
      return new AnketaRowIcon54Binding((LinearLayout) rootView, imagePhoto, layout1, layout3,
          layoutWide, textCell1, textCell10, textCell2, textCell3, textCell4, textCell5, textCell6,
          textCell7, textCell8, textCell9, textTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, for example one
    // ending in id/layout3, so the message shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
