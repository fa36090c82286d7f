/*
 * View binding for the carousel_photos layout. inflate inflates the layout detached, optionally
 * adds it to the given parent, and hands the root to bind. bind finds the button and the
 * RecyclerView by id and wraps them with the root cast to LinearLayout. A missing child ends in a
 * NullPointerException that names the resource that was not found.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

/**
 * Binds carousel_photos, a LinearLayout root with the photo carousel and the "take photo" button.
 */
public final class CarouselPhotosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonTakePhoto;

  @NonNull
  public final RecyclerView carouselRecyclerView;

  private CarouselPhotosBinding(@NonNull LinearLayout rootView, @NonNull Button buttonTakePhoto,
      @NonNull RecyclerView carouselRecyclerView) {
    this.rootView = rootView;
    this.buttonTakePhoto = buttonTakePhoto;
    this.carouselRecyclerView = carouselRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselPhotosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarouselPhotosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here. Attaching is done separately below, and
    // a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.carousel_photos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarouselPhotosBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, button first. The first one that fails leaves its id in id and exits
    // the labelled block.
    missingId: {
      id = R.id.buttonTakePhoto;
      Button buttonTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonTakePhoto == null) {
        break missingId;
      }
      id = R.id.carousel_recycler_view;
      RecyclerView carouselRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (carouselRecyclerView == null) {
        break missingId;
      }
      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new CarouselPhotosBinding((LinearLayout) rootView, buttonTakePhoto,
          carouselRecyclerView);
    }
    // getResourceName converts the failing id into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
