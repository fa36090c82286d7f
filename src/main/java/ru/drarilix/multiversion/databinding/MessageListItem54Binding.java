/*
 * Binds the message_list_item_54 layout, a MaterialCardView root holding two image views and two
 * text views. inflate builds the card from R.layout.message_list_item_54, and bind looks up
 * imageLeft, imageRight, textMessage and textObject in that order. When all four exist, bind
 * returns a holder wrapping the card. Otherwise it throws a NullPointerException with the resource
 * name of the first one missing.
 */
package ru.drarilix.multiversion.databinding;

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

import ru.drarilix.multiversion.R;

/**
 * The root is a Material Components card, so getRoot() returns MaterialCardView rather than a
 * plain View.
 */
public final class MessageListItem54Binding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView imageLeft;

  @NonNull
  public final ImageView imageRight;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textObject;

  private MessageListItem54Binding(@NonNull MaterialCardView rootView, @NonNull ImageView imageLeft,
      @NonNull ImageView imageRight, @NonNull TextView textMessage, @NonNull TextView textObject) {
    this.rootView = rootView;
    this.imageLeft = imageLeft;
    this.imageRight = imageRight;
    this.textMessage = textMessage;
    this.textObject = textObject;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageListItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageListItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the card itself; attaching, if requested, happens
    // explicitly afterwards.
    View root = inflater.inflate(R.layout.message_list_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageListItem54Binding bind(@NonNull View rootView) {
    int id;
    // All four lookups share this block; a break on any null skips to the error path with id still
    // set to that view's id.
    missingId: {
      id = R.id.imageLeft;
      ImageView imageLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageLeft == null) {
        break missingId;
      }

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

      id = R.id.textObject;
      TextView textObject = ViewBindings.findChildViewById(rootView, id);
      if (textObject == null) {
        break missingId;
      }

      // Casting the root to MaterialCardView throws ClassCastException if the layout root is
      // another type.
      return new MessageListItem54Binding((MaterialCardView) rootView, imageLeft, imageRight,
          textMessage, textObject);
    }
    // Converts the failing id into its resource name so the exception message points at the view
    // absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
