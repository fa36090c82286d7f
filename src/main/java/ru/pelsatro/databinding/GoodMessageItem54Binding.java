/*
 * Holds typed references to the right-hand image and the message text inside a
 * good_message_item_54 layout whose root is a MaterialCardView. Either inflate overload ends in
 * bind, which finds both children once by ID and throws when one is missing.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class GoodMessageItem54Binding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView imageRight;

  @NonNull
  public final TextView textMessage;

  private GoodMessageItem54Binding(@NonNull MaterialCardView rootView,
      @NonNull ImageView imageRight, @NonNull TextView textMessage) {
    this.rootView = rootView;
    this.imageRight = imageRight;
    this.textMessage = textMessage;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static GoodMessageItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodMessageItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, so parent only supplies layout params. The
    // view is added to parent afterwards only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.good_message_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodMessageItem54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing imageRight breaks out before textMessage is searched, so only the first absent ID
    // is reported.
    missingId: {
      id = R.id.imageRight;
      ImageView imageRight = ViewBindings.findChildViewById(rootView, id);
      if (imageRight == null) {
        break missingId;
      }

      id = R.id.textMessage;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      // The cast expects the bound view itself to be a MaterialCardView; any other root type fails
      // with ClassCastException.
      return new GoodMessageItem54Binding((MaterialCardView) rootView, imageRight, textMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
