/*
 * Holds typed references to the doc_reasons_filter_54 layout: a ScrollView root with clear and OK
 * buttons and client, contract, date, document-type and firm input widgets. Both inflate methods
 * funnel into bind, which looks up the seven children in a fixed order and hands them to the
 * private constructor. An instance therefore only exists when every view was found. A missing view
 * ends construction with a NullPointerException naming that view's resource.
 */
package ru.pelsatro.databinding;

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
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.FirmWidget;

public final class DocReasonsFilter54Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is assigned once in the constructor and is never null, because bind refuses
   * to build the object otherwise.
   */
  @NonNull
  public final MaterialButton buttonClear;

  @NonNull
  public final MaterialButton buttonOK;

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

  private DocReasonsFilter54Binding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonClear, @NonNull MaterialButton buttonOK,
      @NonNull ClientWidget widgetClient, @NonNull ContractWidget widgetContract,
      @NonNull DateWidget widgetDate, @NonNull OutlinedComboBoxWidget widgetDocType,
      @NonNull FirmWidget widgetFirm) {
    this.rootView = rootView;
    this.buttonClear = buttonClear;
    this.buttonOK = buttonOK;
    this.widgetClient = widgetClient;
    this.widgetContract = widgetContract;
    this.widgetDate = widgetDate;
    this.widgetDocType = widgetDocType;
    this.widgetFirm = widgetFirm;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DocReasonsFilter54Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocReasonsFilter54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.doc_reasons_filter_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocReasonsFilter54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The checks run in declaration order, so when several views are absent only the first one is
    // reported, for instance buttonClear before widgetFirm.
    missingId: {
      id = R.id.buttonClear;
      MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonOK;
      MaterialButton buttonOK = ViewBindings.findChildViewById(rootView, id);
      if (buttonOK == null) {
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

      // Casting the root to ScrollView means bind accepts only a view whose root type matches the
      // layout.
      return new DocReasonsFilter54Binding((ScrollView) rootView, buttonClear, buttonOK,
          widgetClient, widgetContract, widgetDate, widgetDocType, widgetFirm);
    }
    // getResourceName converts the numeric id into its full resource name so the exception text is
    // readable, e.g. a name ending in id/widgetDate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
