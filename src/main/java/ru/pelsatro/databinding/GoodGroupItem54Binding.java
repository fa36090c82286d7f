/*
 * Holds typed references to the folder image button and the two text views inside a
 * good_group_item_54 layout whose root is a LinearLayout. Both inflate overloads end in bind,
 * which resolves every child once by ID and throws if any is absent, so a built instance never
 * holds a null view.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class GoodGroupItem54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton imageFolder;

  @NonNull
  public final TextView textChildCount;

  @NonNull
  public final TextView textHeader;

  private GoodGroupItem54Binding(@NonNull LinearLayout rootView,
      @NonNull ImageButton imageFolder, @NonNull TextView textChildCount,
      @NonNull TextView textHeader) {
    this.rootView = rootView;
    this.imageFolder = imageFolder;
    this.textChildCount = textChildCount;
    this.textHeader = textHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoodGroupItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodGroupItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so parent only supplies layout params and the attaching is
    // done next. Passing attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.good_group_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodGroupItem54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it naming the first missing view in the
    // order imageFolder, textChildCount, textHeader.
    missingId: {
      id = R.id.imageFolder;
      ImageButton imageFolder = ViewBindings.findChildViewById(rootView, id);
      if (imageFolder == null) {
        break missingId;
      }

      id = R.id.textChildCount;
      TextView textChildCount = ViewBindings.findChildViewById(rootView, id);
      if (textChildCount == null) {
        break missingId;
      }

      id = R.id.textHeader;
      TextView textHeader = ViewBindings.findChildViewById(rootView, id);
      if (textHeader == null) {
        break missingId;
      }

      return new GoodGroupItem54Binding((LinearLayout) rootView, imageFolder, textChildCount,
          textHeader);
    }
    // Reached only by a break; the numeric ID is turned into its resource name so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
