/*
 * Holds typed references to the views of the good_55 layout, whose root is a ScrollView. Either
 * inflate overload inflates the layout and passes the root to bind. bind finds each required child
 * by ID in a fixed order and returns a populated binding, or throws naming the first missing ID.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.belrorex.R;

public final class Good55Binding implements ViewBinding {
  /**
   * The root of the bound tree, exposed only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutMessages;

  @NonNull
  public final TableLayout tableGoodInfo;

  @NonNull
  public final TextView textCountry;

  @NonNull
  public final TextView textFullName;

  @NonNull
  public final TextView textLongDescr;

  @NonNull
  public final TextView textMessagesHeader;

  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  /**
   * Private, so only bind creates instances, after each lookup has returned non-null.
   */
  private Good55Binding(@NonNull ScrollView rootView, @NonNull LinearLayout layoutMessages,
      @NonNull TableLayout tableGoodInfo, @NonNull TextView textCountry,
      @NonNull TextView textFullName, @NonNull TextView textLongDescr,
      @NonNull TextView textMessagesHeader, @NonNull CarouselPhotosWidget widgetPhotos) {
    this.rootView = rootView;
    this.layoutMessages = layoutMessages;
    this.tableGoodInfo = tableGoodInfo;
    this.textCountry = textCountry;
    this.textFullName = textFullName;
    this.textLongDescr = textLongDescr;
    this.textMessagesHeader = textMessagesHeader;
    this.widgetPhotos = widgetPhotos;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Good55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Good55Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so the layout root is returned rather than the parent, while parent
    // still supplies the root's layout params.
    View root = inflater.inflate(R.layout.good_55, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Good55Binding bind(@NonNull View rootView) {
    // Tracks the ID being looked up, so the error after a break names the missing view.
    int id;
    // Any null lookup breaks to the throw below; the first missing ID in this order is the one
    // reported.
    missingId: {
      id = R.id.layoutMessages;
      LinearLayout layoutMessages = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessages == null) {
        break missingId;
      }

      id = R.id.tableGoodInfo;
      TableLayout tableGoodInfo = ViewBindings.findChildViewById(rootView, id);
      if (tableGoodInfo == null) {
        break missingId;
      }

      id = R.id.textCountry;
      TextView textCountry = ViewBindings.findChildViewById(rootView, id);
      if (textCountry == null) {
        break missingId;
      }

      id = R.id.textFullName;
      TextView textFullName = ViewBindings.findChildViewById(rootView, id);
      if (textFullName == null) {
        break missingId;
      }

      id = R.id.textLongDescr;
      TextView textLongDescr = ViewBindings.findChildViewById(rootView, id);
      if (textLongDescr == null) {
        break missingId;
      }

      id = R.id.textMessagesHeader;
      TextView textMessagesHeader = ViewBindings.findChildViewById(rootView, id);
      if (textMessagesHeader == null) {
        break missingId;
      }

      id = R.id.widgetPhotos;
      CarouselPhotosWidget widgetPhotos = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhotos == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails with ClassCastException here.
      return new Good55Binding((ScrollView) rootView, layoutMessages, tableGoodInfo, textCountry,
          textFullName, textLongDescr, textMessagesHeader, widgetPhotos);
    }
    // Reached only on a break; the message carries the full package:id/entry name of the missing
    // ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
