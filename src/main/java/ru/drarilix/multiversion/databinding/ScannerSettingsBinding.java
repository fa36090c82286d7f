/*
 * Holds typed references to the views of the scanner_settings layout, a ScrollView tree with a
 * checkbox, dividers, test images, item rows, labels and a HiddenScannerWidget. Callers either
 * inflate the layout through inflate, which builds the view tree and passes its root to bind, or
 * call bind on a tree they already have. bind looks up each required child by id in a fixed order
 * and stops with a NullPointerException naming the first absent id. A binding is therefore only
 * created when every field has been found. All fields are final and set once in the private
 * constructor, whose only caller is bind.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;

public final class ScannerSettingsBinding implements ViewBinding {
    /**
     * The same object that was passed to bind, cast to ScrollView; when built through inflate it
     * is the layout root, never the parent.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final CheckBox checkScanner;

    @NonNull
    public final ImageView divider1;

    @NonNull
    public final ImageView divider2;

    @NonNull
    public final ImageView divider3;

    @NonNull
    public final ImageView divider4;

    @NonNull
    public final ImageView divider5;

    @NonNull
    public final ImageView imageTestCode128;

    @NonNull
    public final ImageView imageTestDatamatrix;

    @NonNull
    public final ConstraintLayout itemBluetoothDevice;

    @NonNull
    public final ConstraintLayout itemFnc1;

    @NonNull
    public final ConstraintLayout itemTestScanner;

    @NonNull
    public final ConstraintLayout itemUseScanner;

    @NonNull
    public final TextView textBluetoothDeviceTitle;

    @NonNull
    public final TextView textBluetoothDeviceValue;

    @NonNull
    public final TextView textHeaderHid;

    @NonNull
    public final TextView textHeaderSpp;

    @NonNull
    public final TextView textScanned;

    @NonNull
    public final TextView textTestResult;

    @NonNull
    public final TextView textTestScanner;

    @NonNull
    public final TextView textTitleFnc1;

    @NonNull
    public final TextView textUseScanner;

    @NonNull
    public final TextView textValueFnc1;

    @NonNull
    public final HiddenScannerWidget widgetBarcode;

    /**
     * Only stores views that are already resolved and does no lookup or null check itself; bind,
     * its only caller, does that work first.
     */
    private ScannerSettingsBinding(@NonNull ScrollView rootView, @NonNull CheckBox checkScanner,
            @NonNull ImageView divider1, @NonNull ImageView divider2, @NonNull ImageView divider3,
            @NonNull ImageView divider4, @NonNull ImageView divider5,
            @NonNull ImageView imageTestCode128, @NonNull ImageView imageTestDatamatrix,
            @NonNull ConstraintLayout itemBluetoothDevice, @NonNull ConstraintLayout itemFnc1,
            @NonNull ConstraintLayout itemTestScanner, @NonNull ConstraintLayout itemUseScanner,
            @NonNull TextView textBluetoothDeviceTitle, @NonNull TextView textBluetoothDeviceValue,
            @NonNull TextView textHeaderHid, @NonNull TextView textHeaderSpp,
            @NonNull TextView textScanned, @NonNull TextView textTestResult,
            @NonNull TextView textTestScanner, @NonNull TextView textTitleFnc1,
            @NonNull TextView textUseScanner, @NonNull TextView textValueFnc1,
            @NonNull HiddenScannerWidget widgetBarcode) {
        this.rootView = rootView;
        this.checkScanner = checkScanner;
        this.divider1 = divider1;
        this.divider2 = divider2;
        this.divider3 = divider3;
        this.divider4 = divider4;
        this.divider5 = divider5;
        this.imageTestCode128 = imageTestCode128;
        this.imageTestDatamatrix = imageTestDatamatrix;
        this.itemBluetoothDevice = itemBluetoothDevice;
        this.itemFnc1 = itemFnc1;
        this.itemTestScanner = itemTestScanner;
        this.itemUseScanner = itemUseScanner;
        this.textBluetoothDeviceTitle = textBluetoothDeviceTitle;
        this.textBluetoothDeviceValue = textBluetoothDeviceValue;
        this.textHeaderHid = textHeaderHid;
        this.textHeaderSpp = textHeaderSpp;
        this.textScanned = textScanned;
        this.textTestResult = textTestResult;
        this.textTestScanner = textTestScanner;
        this.textTitleFnc1 = textTitleFnc1;
        this.textUseScanner = textUseScanner;
        this.textValueFnc1 = textValueFnc1;
        this.widgetBarcode = widgetBarcode;
    }

    /**
     * Returns the ScrollView given to bind, which is the outermost view of scanner_settings rather
     * than any container it was added to.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's XML layout attributes are not turned into
     * LayoutParams and the root is not attached; the caller has to place it somewhere.
     */
    @NonNull
    public static ScannerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is passed with attach set to false, so the inflater uses it only to build
     * LayoutParams from the root's layout attributes and returns the layout root rather than the
     * parent. Attaching is then done by hand, so bind always receives the layout root whether or
     * not it was attached.
     */
    @NonNull
    public static ScannerSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.scanner_settings, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScannerSettingsBinding bind(@NonNull View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // id is set before each search, so after a break it holds the view that came back null.
        // When several views are absent, this order decides which one is reported: for example, if
        // both divider2 and textScanned are missing, divider2 is named.
        missingId: {
            id = R.id.checkScanner;
            // findChildViewById searches the root's descendants, not the root itself, and the
            // result is cast to the declared type. A view with a matching id but an unrelated
            // class would therefore fail here with ClassCastException rather than come back null.
            CheckBox checkScanner = ViewBindings.findChildViewById(rootView, id);
            if (checkScanner == null) {
                break missingId;
            }

            id = R.id.divider1;
            ImageView divider1 = ViewBindings.findChildViewById(rootView, id);
            if (divider1 == null) {
                break missingId;
            }

            id = R.id.divider2;
            ImageView divider2 = ViewBindings.findChildViewById(rootView, id);
            if (divider2 == null) {
                break missingId;
            }

            id = R.id.divider3;
            ImageView divider3 = ViewBindings.findChildViewById(rootView, id);
            if (divider3 == null) {
                break missingId;
            }

            id = R.id.divider4;
            ImageView divider4 = ViewBindings.findChildViewById(rootView, id);
            if (divider4 == null) {
                break missingId;
            }

            id = R.id.divider5;
            ImageView divider5 = ViewBindings.findChildViewById(rootView, id);
            if (divider5 == null) {
                break missingId;
            }

            id = R.id.imageTestCode128;
            ImageView imageTestCode128 = ViewBindings.findChildViewById(rootView, id);
            if (imageTestCode128 == null) {
                break missingId;
            }

            id = R.id.imageTestDatamatrix;
            ImageView imageTestDatamatrix = ViewBindings.findChildViewById(rootView, id);
            if (imageTestDatamatrix == null) {
                break missingId;
            }

            id = R.id.itemBluetoothDevice;
            ConstraintLayout itemBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
            if (itemBluetoothDevice == null) {
                break missingId;
            }

            id = R.id.itemFnc1;
            ConstraintLayout itemFnc1 = ViewBindings.findChildViewById(rootView, id);
            if (itemFnc1 == null) {
                break missingId;
            }

            id = R.id.itemTestScanner;
            ConstraintLayout itemTestScanner = ViewBindings.findChildViewById(rootView, id);
            if (itemTestScanner == null) {
                break missingId;
            }

            id = R.id.itemUseScanner;
            ConstraintLayout itemUseScanner = ViewBindings.findChildViewById(rootView, id);
            if (itemUseScanner == null) {
                break missingId;
            }

            id = R.id.textBluetoothDeviceTitle;
            TextView textBluetoothDeviceTitle = ViewBindings.findChildViewById(rootView, id);
            if (textBluetoothDeviceTitle == null) {
                break missingId;
            }

            id = R.id.textBluetoothDeviceValue;
            TextView textBluetoothDeviceValue = ViewBindings.findChildViewById(rootView, id);
            if (textBluetoothDeviceValue == null) {
                break missingId;
            }

            id = R.id.textHeaderHid;
            TextView textHeaderHid = ViewBindings.findChildViewById(rootView, id);
            if (textHeaderHid == null) {
                break missingId;
            }

            id = R.id.textHeaderSpp;
            TextView textHeaderSpp = ViewBindings.findChildViewById(rootView, id);
            if (textHeaderSpp == null) {
                break missingId;
            }

            id = R.id.textScanned;
            TextView textScanned = ViewBindings.findChildViewById(rootView, id);
            if (textScanned == null) {
                break missingId;
            }

            id = R.id.textTestResult;
            TextView textTestResult = ViewBindings.findChildViewById(rootView, id);
            if (textTestResult == null) {
                break missingId;
            }

            id = R.id.textTestScanner;
            TextView textTestScanner = ViewBindings.findChildViewById(rootView, id);
            if (textTestScanner == null) {
                break missingId;
            }

            id = R.id.textTitleFnc1;
            TextView textTitleFnc1 = ViewBindings.findChildViewById(rootView, id);
            if (textTitleFnc1 == null) {
                break missingId;
            }

            id = R.id.textUseScanner;
            TextView textUseScanner = ViewBindings.findChildViewById(rootView, id);
            if (textUseScanner == null) {
                break missingId;
            }

            id = R.id.textValueFnc1;
            TextView textValueFnc1 = ViewBindings.findChildViewById(rootView, id);
            if (textValueFnc1 == null) {
                break missingId;
            }

            id = R.id.widgetBarcode;
            // The layout must declare HiddenScannerWidget, or a subclass of it, for this id, or
            // the assignment fails with a cast error instead of the missing-view message.
            HiddenScannerWidget widgetBarcode = ViewBindings.findChildViewById(rootView, id);
            if (widgetBarcode == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. The cast requires the top element of the
            // layout to be a ScrollView; otherwise bind throws ClassCastException here.
            return new ScannerSettingsBinding((ScrollView) rootView, checkScanner, divider1,
                    divider2, divider3, divider4, divider5, imageTestCode128, imageTestDatamatrix,
                    itemBluetoothDevice, itemFnc1, itemTestScanner, itemUseScanner,
                    textBluetoothDeviceTitle, textBluetoothDeviceValue, textHeaderHid,
                    textHeaderSpp, textScanned, textTestResult, textTestScanner, textTitleFnc1,
                    textUseScanner, textValueFnc1, widgetBarcode);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/entry form, such as <package>:id/divider3, so the message names the view
        // rather than showing a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
