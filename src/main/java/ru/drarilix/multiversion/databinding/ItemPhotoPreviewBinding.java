/*
 * Provides typed access to the item_photo_preview layout, a lone AsyncImageView used as its root.
 * inflate builds the tree from R.layout.item_photo_preview. bind casts it and wraps it so that
 * getRoot() and itemPhotoPreImage return the identical view.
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

public final class ItemPhotoPreviewBinding implements ViewBinding {
  @NonNull
  private final AsyncImageView rootView;

  @NonNull
  public final AsyncImageView itemPhotoPreImage;

  private ItemPhotoPreviewBinding(@NonNull AsyncImageView rootView,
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
  public static ItemPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_photo_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoPreviewBinding bind(@NonNull View rootView) {
    // A null root is rejected up front with a NullPointerException naming the parameter, before
    // the cast below, which would otherwise let null through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    AsyncImageView itemPhotoPreImage = (AsyncImageView) rootView;

    // Both constructor arguments are the same reference, since this layout has no other views to
    // resolve.
    return new ItemPhotoPreviewBinding((AsyncImageView) rootView, itemPhotoPreImage);
  }
}
