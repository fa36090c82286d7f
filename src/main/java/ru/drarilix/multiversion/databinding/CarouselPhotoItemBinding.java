/*
 * View binding for the carousel_photo_item layout. inflate inflates the layout without attaching
 * it, adds the root to the parent itself when asked, and then hands the root to bind. bind looks
 * up the image view by id and casts the root. The same root object is exposed as both getRoot and
 * carouselItemContainer.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.carousel.MaskableFrameLayout;

import ru.drarilix.multiversion.R;
import ru.drarilix.multiversion.photo.AsyncImageView;

/**
 * Binds carousel_photo_item: a MaskableFrameLayout root (carouselItemContainer) holding one
 * AsyncImageView.
 */
public final class CarouselPhotoItemBinding implements ViewBinding {
  @NonNull
  private final MaskableFrameLayout rootView;

  @NonNull
  public final AsyncImageView carouselImageView;

  @NonNull
  public final MaskableFrameLayout carouselItemContainer;

  private CarouselPhotoItemBinding(@NonNull MaskableFrameLayout rootView,
      @NonNull AsyncImageView carouselImageView,
      @NonNull MaskableFrameLayout carouselItemContainer) {
    this.rootView = rootView;
    this.carouselImageView = carouselImageView;
    this.carouselItemContainer = carouselItemContainer;
  }

  @Override
  @NonNull
  public MaskableFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselPhotoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarouselPhotoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the layout's own top view as the returned root. If attachToParent
    // is true with a null parent, addView fails.
    View root = inflater.inflate(R.layout.carousel_photo_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarouselPhotoItemBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labelled block with id still holding the id that was
    // not found, and the code after the block reports it.
    missingId: {
      id = R.id.carousel_image_view;
      AsyncImageView carouselImageView = ViewBindings.findChildViewById(rootView, id);
      if (carouselImageView == null) {
        break missingId;
      }
      // The container is the root itself.
      MaskableFrameLayout carouselItemContainer = (MaskableFrameLayout) rootView;
      // If the root is not a MaskableFrameLayout, this cast throws ClassCastException.
      return new CarouselPhotoItemBinding((MaskableFrameLayout) rootView, carouselImageView,
          carouselItemContainer);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
