/*
 * Binds the wk_document layout, a LinearLayout holding a single PdfView from the common photo
 * package. With only one child to find, bind skips the labelled block and throws the
 * NullPointerException straight away when the lookup fails.
 */
package ru.drarilix.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.photo.PdfView;
import ru.drarilix.print.R;

public final class WkDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field shares its name with its type PdfView, so where an expression is expected inside
   * this class the simple name means the field, not the type.
   */
  @NonNull
  public final PdfView PdfView;

  private WkDocumentBinding(@NonNull LinearLayout rootView, @NonNull PdfView PdfView) {
    this.rootView = rootView;
    this.PdfView = PdfView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WkDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WkDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attach keeps the returned view equal to the LinearLayout root that bind
    // casts.
    View root = inflater.inflate(R.layout.wk_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WkDocumentBinding bind(@NonNull View rootView) {
    int id = R.id.PdfView;
    PdfView PdfView = ViewBindings.findChildViewById(rootView, id);
    if (PdfView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires a LinearLayout root, otherwise it throws ClassCastException.
    return new WkDocumentBinding((LinearLayout) rootView, PdfView);
  }
}
