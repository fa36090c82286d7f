/*
 * Holds references to the views of the message_item_54 layout: a LinearLayout containing a
 * completion button, two image views and three text views. The inflate methods create the tree
 * from R.layout.message_item_54 and rely on bind to resolve each id and build the holder. bind
 * checks the views in a fixed order and throws a NullPointerException naming the first absent id,
 * so every constructed instance has all six views set.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

public final class MessageItem54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCompleted;

  @NonNull
  public final ImageView imageMessageObjectType;

  @NonNull
  public final ImageView imageMessageStatus;

  @NonNull
  public final TextView textAuthor;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textMessageObject;

  /**
   * Stores the references as given; only bind calls it, after all six lookups have returned
   * non-null.
   */
  private MessageItem54Binding(@NonNull LinearLayout rootView, @NonNull Button buttonCompleted,
      @NonNull ImageView imageMessageObjectType, @NonNull ImageView imageMessageStatus,
      @NonNull TextView textAuthor, @NonNull TextView textMessage,
      @NonNull TextView textMessageObject) {
    this.rootView = rootView;
    this.buttonCompleted = buttonCompleted;
    this.imageMessageObjectType = imageMessageObjectType;
    this.imageMessageStatus = imageMessageStatus;
    this.textAuthor = textAuthor;
    this.textMessage = textMessage;
    this.textMessageObject = textMessageObject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the item's own root; parent, if given,
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.message_item_54, parent, false);
    // Calling this with attachToParent true and a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageItem54Binding bind(@NonNull View rootView) {
    // Declared before the block so that its last assigned value survives a break and names the
    // failing lookup.
    int id;
    missingId: {
      // buttonCompleted is checked first, so if it and later views are missing, only
      // buttonCompleted is reported.
      id = R.id.buttonCompleted;
      Button buttonCompleted = ViewBindings.findChildViewById(rootView, id);
      if (buttonCompleted == null) {
        break missingId;
      }

      id = R.id.imageMessageObjectType;
      // A view under this id that is not an ImageView makes the assignment throw
      // ClassCastException instead of breaking to the error path.
      ImageView imageMessageObjectType = ViewBindings.findChildViewById(rootView, id);
      if (imageMessageObjectType == null) {
        break missingId;
      }

      id = R.id.imageMessageStatus;
      ImageView imageMessageStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageMessageStatus == null) {
        break missingId;
      }

      id = R.id.textAuthor;
      TextView textAuthor = ViewBindings.findChildViewById(rootView, id);
      if (textAuthor == null) {
        break missingId;
      }

      id = R.id.textMessage;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.textMessageObject;
      TextView textMessageObject = ViewBindings.findChildViewById(rootView, id);
      if (textMessageObject == null) {
        break missingId;
      }

      // Requires a LinearLayout root; otherwise the cast throws ClassCastException.
      return new MessageItem54Binding((LinearLayout) rootView, buttonCompleted,
          imageMessageObjectType, imageMessageStatus, textAuthor, textMessage, textMessageObject);
    }
    // Builds the readable name of the missing id for the exception message; an id unknown to these
    // resources makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
