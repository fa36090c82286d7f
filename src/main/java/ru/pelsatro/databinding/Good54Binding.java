/*
 * Binds the good_54 screen: a ScrollView root containing a photo carousel, an info table, full
 * name, country and long description texts, and a messages header above a messages container. Both
 * inflate methods end in bind, which finds the seven children by id in order and passes them to
 * the private constructor. The first absent one aborts with a NullPointerException carrying its
 * resource name. Callers then use the public fields and getRoot directly.
 */
package ru.pelsatro.databinding;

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
import ru.pelsatro.R;

public final class Good54Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The container for messages, separate from textMessagesHeader, which is its own view found by
   * its own id.
   */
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

  /**
   * The carousel comes from another package but is found by the same id lookup as the plain views.
   */
  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  private Good54Binding(@NonNull ScrollView rootView, @NonNull LinearLayout layoutMessages,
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
  public static Good54Binding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): there is no parent for layout params and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Good54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach set to false lets it shape layout params. If attachToParent is
    // true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.good_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Good54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any null lookup lands after the block with id set to that view's id, e.g.
    // R.id.textCountry when the table was found but the country text was not.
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

      // The root must be a ScrollView; the cast throws ClassCastException for any other root type.
      return new Good54Binding((ScrollView) rootView, layoutMessages, tableGoodInfo, textCountry,
          textFullName, textLongDescr, textMessagesHeader, widgetPhotos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
