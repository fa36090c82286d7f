/*
 * Binds the plus_minus_54_11 layout, rooted in a ScrollView, to typed fields: three buttons, an
 * EditText, nine NumberPickers and two LinearLayouts. inflate builds the view tree and passes its
 * root to bind. bind looks up each child by id in a fixed order and constructs the binding only
 * when all of them are found. The first id that cannot be found stops the search and is reported
 * by name in a NullPointerException, so the ids after it are never checked.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class PlusMinus5411Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonClear;

  @NonNull
  public final Button buttonOK;

  @NonNull
  public final EditText editValue;

  /**
   * pickerF1 to pickerF3 and pickerI1 to pickerI6 all share one type and are matched only by id.
   * Each field therefore depends on its id, not on where the picker sits in the layout.
   */
  @NonNull
  public final NumberPicker pickerF1;

  @NonNull
  public final NumberPicker pickerF2;

  @NonNull
  public final NumberPicker pickerF3;

  @NonNull
  public final NumberPicker pickerI1;

  @NonNull
  public final NumberPicker pickerI2;

  @NonNull
  public final NumberPicker pickerI3;

  @NonNull
  public final NumberPicker pickerI4;

  @NonNull
  public final NumberPicker pickerI5;

  @NonNull
  public final NumberPicker pickerI6;

  @NonNull
  public final LinearLayout viewMinus;

  @NonNull
  public final LinearLayout viewPoint;

  /**
   * Private, so every instance comes from bind with all references already checked non-null.
   */
  private PlusMinus5411Binding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonClear, @NonNull Button buttonOK, @NonNull EditText editValue,
      @NonNull NumberPicker pickerF1, @NonNull NumberPicker pickerF2,
      @NonNull NumberPicker pickerF3, @NonNull NumberPicker pickerI1,
      @NonNull NumberPicker pickerI2, @NonNull NumberPicker pickerI3,
      @NonNull NumberPicker pickerI4, @NonNull NumberPicker pickerI5,
      @NonNull NumberPicker pickerI6, @NonNull LinearLayout viewMinus,
      @NonNull LinearLayout viewPoint) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonClear = buttonClear;
    this.buttonOK = buttonOK;
    this.editValue = editValue;
    this.pickerF1 = pickerF1;
    this.pickerF2 = pickerF2;
    this.pickerF3 = pickerF3;
    this.pickerI1 = pickerI1;
    this.pickerI2 = pickerI2;
    this.pickerI3 = pickerI3;
    this.pickerI4 = pickerI4;
    this.pickerI5 = pickerI5;
    this.pickerI6 = pickerI6;
    this.viewMinus = viewMinus;
    this.viewPoint = viewPoint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlusMinus5411Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller adds the root to a hierarchy if
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlusMinus5411Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the inflated ScrollView rather than the parent;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.plus_minus_54_11, parent, false);
    // A true flag with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlusMinus5411Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Breaking out of this labeled block skips the return and lands on the error path, with id
    // naming the view that was not found.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonClear;
      Button buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonOK;
      Button buttonOK = ViewBindings.findChildViewById(rootView, id);
      if (buttonOK == null) {
        break missingId;
      }

      id = R.id.editValue;
      EditText editValue = ViewBindings.findChildViewById(rootView, id);
      if (editValue == null) {
        break missingId;
      }

      id = R.id.pickerF1;
      NumberPicker pickerF1 = ViewBindings.findChildViewById(rootView, id);
      if (pickerF1 == null) {
        break missingId;
      }

      id = R.id.pickerF2;
      NumberPicker pickerF2 = ViewBindings.findChildViewById(rootView, id);
      if (pickerF2 == null) {
        break missingId;
      }

      id = R.id.pickerF3;
      NumberPicker pickerF3 = ViewBindings.findChildViewById(rootView, id);
      if (pickerF3 == null) {
        break missingId;
      }

      id = R.id.pickerI1;
      NumberPicker pickerI1 = ViewBindings.findChildViewById(rootView, id);
      if (pickerI1 == null) {
        break missingId;
      }

      id = R.id.pickerI2;
      NumberPicker pickerI2 = ViewBindings.findChildViewById(rootView, id);
      if (pickerI2 == null) {
        break missingId;
      }

      id = R.id.pickerI3;
      NumberPicker pickerI3 = ViewBindings.findChildViewById(rootView, id);
      if (pickerI3 == null) {
        break missingId;
      }

      id = R.id.pickerI4;
      NumberPicker pickerI4 = ViewBindings.findChildViewById(rootView, id);
      if (pickerI4 == null) {
        break missingId;
      }

      id = R.id.pickerI5;
      NumberPicker pickerI5 = ViewBindings.findChildViewById(rootView, id);
      if (pickerI5 == null) {
        break missingId;
      }

      id = R.id.pickerI6;
      NumberPicker pickerI6 = ViewBindings.findChildViewById(rootView, id);
      if (pickerI6 == null) {
        break missingId;
      }

      id = R.id.viewMinus;
      LinearLayout viewMinus = ViewBindings.findChildViewById(rootView, id);
      if (viewMinus == null) {
        break missingId;
      }

      id = R.id.viewPoint;
      LinearLayout viewPoint = ViewBindings.findChildViewById(rootView, id);
      if (viewPoint == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all lookups pass. A layout rooted in another view type
      // fails here with a ClassCastException rather than the missing-view message.
      return new PlusMinus5411Binding((ScrollView) rootView, buttonCancel, buttonClear, buttonOK,
          editValue, pickerF1, pickerF2, pickerF3, pickerI1, pickerI2, pickerI3, pickerI4, pickerI5,
          pickerI6, viewMinus, viewPoint);
    }
    // getResourceName gives the qualified name, such as "ru.pelsatro:id/viewPoint" when the last
    // lookup fails, so the message names the layout id rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
