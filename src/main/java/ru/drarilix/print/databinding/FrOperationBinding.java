/*
 * Binds the fr_operation layout, a ScrollView whose tree holds eight Buttons exposed as public
 * final fields. inflate inflates the layout without attaching it, adds it to the parent only when
 * asked, and delegates to bind. bind resolves the buttons one by one in a fixed order and
 * constructs the holder only when all eight are present. The holder keeps no other state, so each
 * bind call over a tree yields a separate object reading the same views.
 */
package ru.drarilix.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.print.R;

/**
 * The constructor is private, so instances come only from bind, and every field is non-null once
 * an instance is returned.
 */
public final class FrOperationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCashIn;

  @NonNull
  public final Button buttonCashOut;

  @NonNull
  public final Button buttonCloseRegistration;

  @NonNull
  public final Button buttonJournal;

  @NonNull
  public final Button buttonOfdExchange;

  @NonNull
  public final Button buttonSetupFr;

  @NonNull
  public final Button buttonXReport;

  @NonNull
  public final Button buttonZReport;

  private FrOperationBinding(@NonNull ScrollView rootView, @NonNull Button buttonCashIn,
      @NonNull Button buttonCashOut, @NonNull Button buttonCloseRegistration,
      @NonNull Button buttonJournal, @NonNull Button buttonOfdExchange,
      @NonNull Button buttonSetupFr, @NonNull Button buttonXReport, @NonNull Button buttonZReport) {
    this.rootView = rootView;
    this.buttonCashIn = buttonCashIn;
    this.buttonCashOut = buttonCashOut;
    this.buttonCloseRegistration = buttonCloseRegistration;
    this.buttonJournal = buttonJournal;
    this.buttonOfdExchange = buttonOfdExchange;
    this.buttonSetupFr = buttonSetupFr;
    this.buttonXReport = buttonXReport;
    this.buttonZReport = buttonZReport;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrOperationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the returned view is the ScrollView root itself and not the
    // parent.
    View root = inflater.inflate(R.layout.fr_operation, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrOperationBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run in field order, so when several buttons are missing the exception names only
      // the first. For example, if buttonCashOut and buttonZReport are both absent, only
      // buttonCashOut is reported.
      id = R.id.buttonCashIn;
      Button buttonCashIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonCashIn == null) {
        break missingId;
      }

      id = R.id.buttonCashOut;
      Button buttonCashOut = ViewBindings.findChildViewById(rootView, id);
      if (buttonCashOut == null) {
        break missingId;
      }

      id = R.id.buttonCloseRegistration;
      Button buttonCloseRegistration = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseRegistration == null) {
        break missingId;
      }

      id = R.id.buttonJournal;
      Button buttonJournal = ViewBindings.findChildViewById(rootView, id);
      if (buttonJournal == null) {
        break missingId;
      }

      id = R.id.buttonOfdExchange;
      Button buttonOfdExchange = ViewBindings.findChildViewById(rootView, id);
      if (buttonOfdExchange == null) {
        break missingId;
      }

      id = R.id.buttonSetupFr;
      Button buttonSetupFr = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetupFr == null) {
        break missingId;
      }

      id = R.id.buttonXReport;
      Button buttonXReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonXReport == null) {
        break missingId;
      }

      id = R.id.buttonZReport;
      Button buttonZReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonZReport == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; a root of any other type throws ClassCastException.
      return new FrOperationBinding((ScrollView) rootView, buttonCashIn, buttonCashOut,
          buttonCloseRegistration, buttonJournal, buttonOfdExchange, buttonSetupFr, buttonXReport,
          buttonZReport);
    }
    // This line is reached only through a break, so id holds the last id assigned, which is the
    // one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
