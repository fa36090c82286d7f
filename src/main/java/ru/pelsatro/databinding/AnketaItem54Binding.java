/*
 * Binds the seven named child views of the anketa_item_54 layout, whose root is a ScrollView, to
 * final fields. inflate builds the tree and passes its root to bind. bind finds each child by ID
 * and constructs the binding only when every lookup succeeds, otherwise it throws naming the
 * missing ID.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.AnketaWidget;

public final class AnketaItem54Binding implements ViewBinding {
  /**
   * Exposed through getRoot, which returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView TextGoodName;

  @NonNull
  public final AnketaWidget anketaMain;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonClear;

  @NonNull
  public final Button buttonOK;

  @NonNull
  public final TextView textLongDescr;

  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  private AnketaItem54Binding(@NonNull ScrollView rootView, @NonNull TextView TextGoodName,
      @NonNull AnketaWidget anketaMain, @NonNull Button buttonCancel, @NonNull Button buttonClear,
      @NonNull Button buttonOK, @NonNull TextView textLongDescr,
      @NonNull CarouselPhotosWidget widgetPhotos) {
    this.rootView = rootView;
    this.TextGoodName = TextGoodName;
    this.anketaMain = anketaMain;
    this.buttonCancel = buttonCancel;
    this.buttonClear = buttonClear;
    this.buttonOK = buttonOK;
    this.textLongDescr = textLongDescr;
    this.widgetPhotos = widgetPhotos;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AnketaItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnketaItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the layout root comes back rather than parent. If
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.anketa_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnketaItem54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.TextGoodName;
      // TextGoodName is looked up first because its uppercase initial sorts before the lowercase
      // ones. Each later step overwrites id before its lookup, which keeps the error message
      // accurate.
      TextView TextGoodName = ViewBindings.findChildViewById(rootView, id);
      if (TextGoodName == null) {
        break missingId;
      }

      id = R.id.anketaMain;
      AnketaWidget anketaMain = ViewBindings.findChildViewById(rootView, id);
      if (anketaMain == null) {
        break missingId;
      }

      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonClear;
      Button buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonOK;
      Button buttonOK = ViewBindings.findChildViewById(rootView, id);
      if (buttonOK == null) {
        break missingId;
      }

      id = R.id.textLongDescr;
      TextView textLongDescr = ViewBindings.findChildViewById(rootView, id);
      if (textLongDescr == null) {
        break missingId;
      }

      id = R.id.widgetPhotos;
      CarouselPhotosWidget widgetPhotos = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhotos == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound tree is not a ScrollView.
      return new AnketaItem54Binding((ScrollView) rootView, TextGoodName, anketaMain, buttonCancel,
          buttonClear, buttonOK, textLongDescr, widgetPhotos);
    }
    // Converts the unfound ID to its package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
