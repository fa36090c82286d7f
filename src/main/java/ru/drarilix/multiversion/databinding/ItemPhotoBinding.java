/*
 * Binds the item_photo layout, a single AsyncImageView that is both the root and the only named
 * view. The inflate overloads build it from R.layout.item_photo and delegate to bind, whose result
 * exposes that one view twice: through getRoot() and through itemPhotoPreImage.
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

public final class ItemPhotoBinding implements ViewBinding {
  @NonNull
  private final AsyncImageView rootView;

  @NonNull
  public final AsyncImageView itemPhotoPreImage;

  private ItemPhotoBinding(@NonNull AsyncImageView rootView,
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
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_photo, parent, false);
    // Requires a non-null parent whenever attachToParent is true; the inflater never attaches, so
    // the returned root stays the inflated view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search is needed because the image view is the root; the cast throws ClassCastException
    // if the layout root changes type.
    AsyncImageView itemPhotoPreImage = (AsyncImageView) rootView;

    return new ItemPhotoBinding((AsyncImageView) rootView, itemPhotoPreImage);
  }
}
