/*
 * Binds the client_message_item_54 layout, a MaterialCardView holding an ImageView and a TextView.
 * Either inflate overload inflates the card and passes it to bind. bind finds both children by id
 * and builds the binding, or throws naming the first one missing.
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

public final class ClientMessageItem54Binding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView imageRight;

  @NonNull
  public final TextView textMessage;

  private ClientMessageItem54Binding(@NonNull MaterialCardView rootView,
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
  public static ClientMessageItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClientMessageItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the card, so the card, not the parent, is what bind receives. A
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.client_message_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClientMessageItem54Binding bind(@NonNull View rootView) {
    int id;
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

      // The root must be a MaterialCardView; any other root type fails this cast even when both
      // children were found.
      return new ClientMessageItem54Binding((MaterialCardView) rootView, imageRight, textMessage);
    }
    // Example: with textMessage missing, imageRight passes and id is left at R.id.textMessage, so
    // the message ends in id/textMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
