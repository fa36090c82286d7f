/*
 * Wraps the item_nophoto layout, whose root is itself an AsyncImageView, so binding needs no child
 * lookup. inflate creates the view and passes it to bind, which casts the root and returns a
 * holder in which getRoot() and itemPhotoPreImage refer to the same object.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.drarilix.multiversion.R;
import ru.drarilix.multiversion.photo.AsyncImageView;

public final class ItemNophotoBinding implements ViewBinding {
  @NonNull
  private final AsyncImageView rootView;

  @NonNull
  public final AsyncImageView itemPhotoPreImage;

  private ItemNophotoBinding(@NonNull AsyncImageView rootView,
      @NonNull AsyncImageView itemPhotoPreImage) {
    this.rootView = rootView;
    this.itemPhotoPreImage = itemPhotoPreImage;
  }

  @Override
  @NonNull
  public AsyncImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNophotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNophotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_nophoto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNophotoBinding bind(@NonNull View rootView) {
    // An explicit check is needed because no lookup runs that would otherwise reject a null root;
    // the message names only the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the image view, so a layout whose root is another type fails here with
    // ClassCastException.
    AsyncImageView itemPhotoPreImage = (AsyncImageView) rootView;

    return new ItemNophotoBinding((AsyncImageView) rootView, itemPhotoPreImage);
  }
}
