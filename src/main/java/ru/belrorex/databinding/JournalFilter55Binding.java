/*
 * Binds the journal_filter_55 layout, whose root is a ScrollView, to typed final fields: a clear
 * button and five filter widgets, so callers need no lookups of their own. Callers either use one
 * of the two inflate methods, both of which end in bind, or call bind on a view tree they already
 * hold. bind resolves each child once, in a fixed order. It then either returns a fully populated
 * instance or throws with the name of the first id it could not find, so a returned binding has no
 * null field.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.belrorex.R;

public final class JournalFilter55Binding implements ViewBinding {
  /**
   * Same object that getRoot returns. bind casts the passed view to ScrollView, so the layout's
   * root element must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonClear;

  @NonNull
  public final ClientWidget widgetClient;

  @NonNull
  public final ContractWidget widgetContract;

  @NonNull
  public final DateWidget widgetDate;

  @NonNull
  public final OutlinedComboBoxWidget widgetDocType;

  @NonNull
  public final FirmWidget widgetFirm;

  /**
   * Private so that instances come only from bind, which has already checked every view argument
   * for null.
   */
  private JournalFilter55Binding(@NonNull ScrollView rootView, @NonNull MaterialButton buttonClear,
      @NonNull ClientWidget widgetClient, @NonNull ContractWidget widgetContract,
      @NonNull DateWidget widgetDate, @NonNull OutlinedComboBoxWidget widgetDocType,
      @NonNull FirmWidget widgetFirm) {
    this.rootView = rootView;
    this.buttonClear = buttonClear;
    this.widgetClient = widgetClient;
    this.widgetContract = widgetContract;
    this.widgetDate = widgetDate;
    this.widgetDocType = widgetDocType;
    this.widgetFirm = widgetFirm;
  }

  /**
   * The return type is narrowed from View to ScrollView, so callers get ScrollView methods without
   * a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static JournalFilter55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JournalFilter55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching. With true, the inflater would return the parent
    // instead of the inflated root that bind needs. The parent still supplies layout parameters
    // for the root.
    View root = inflater.inflate(R.layout.journal_filter_55, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JournalFilter55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block ends in a return, so the code after it runs only through a break. id is set before
    // each lookup, so it names the view that failed. Lookups run in field-name order, so if both
    // widgetDate and widgetFirm are absent, id stops at R.id.widgetDate and that is the one
    // reported.
    missingId: {
      id = R.id.buttonClear;
      MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.widgetClient;
      ClientWidget widgetClient = ViewBindings.findChildViewById(rootView, id);
      if (widgetClient == null) {
        break missingId;
      }

      id = R.id.widgetContract;
      ContractWidget widgetContract = ViewBindings.findChildViewById(rootView, id);
      if (widgetContract == null) {
        break missingId;
      }

      id = R.id.widgetDate;
      DateWidget widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      id = R.id.widgetDocType;
      OutlinedComboBoxWidget widgetDocType = ViewBindings.findChildViewById(rootView, id);
      if (widgetDocType == null) {
        break missingId;
      }

      id = R.id.widgetFirm;
      FirmWidget widgetFirm = ViewBindings.findChildViewById(rootView, id);
      if (widgetFirm == null) {
        break missingId;
      }

      // The root is cast without a check. A layout whose root is not a ScrollView fails here with
      // ClassCastException rather than with the missing-view exception.
      return new JournalFilter55Binding((ScrollView) rootView, buttonClear, widgetClient,
          widgetContract, widgetDate, widgetDocType, widgetFirm);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message shows
    // the id as written in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
