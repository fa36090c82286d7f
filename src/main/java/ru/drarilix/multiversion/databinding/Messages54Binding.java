/*
 * Gives typed access to the messages_54 layout: a LinearLayout root with a RecyclerView for
 * messages and a TextView that uses the framework id android.R.id.empty. inflate builds the
 * layout, and bind resolves both views, throwing a NullPointerException that names the first
 * missing id.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

public final class Messages54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView listMessages;

  private Messages54Binding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull RecyclerView listMessages) {
    this.rootView = rootView;
    this.empty = empty;
    this.listMessages = listMessages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Messages54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Messages54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.messages_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Messages54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This id comes from the platform's android.R, not the app's R, so the layout must declare
      // it as @android:id/empty; if it is missing, the error names it android:id/empty.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.listMessages;
      // Looked up only after empty succeeds, so its absence is reported only when empty was
      // present.
      RecyclerView listMessages = ViewBindings.findChildViewById(rootView, id);
      if (listMessages == null) {
        break missingId;
      }

      // Requires a LinearLayout root; other root types throw ClassCastException.
      return new Messages54Binding((LinearLayout) rootView, empty, listMessages);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
