/*
 * View binding for the test scanner widget layout: a LinearLayout root with a required
 * ScannerWidget child whose id is scanBarcode. inflate builds the view tree and hands it to bind,
 * which looks up the child and throws if it is absent.
 */
package ru.drarilix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.R;
import ru.drarilix.multiversion.dbwidgets.ScannerWidget;

public final class TestScannerwidgetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ScannerWidget scanBarcode;

    private TestScannerwidgetBinding(@NonNull LinearLayout rootView,
                                     @NonNull ScannerWidget scanBarcode) {
        this.rootView = rootView;
        this.scanBarcode = scanBarcode;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TestScannerwidgetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TestScannerwidgetBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.test_scannerwidget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TestScannerwidgetBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets a failed lookup break out to the shared error path, where id
        // still names the view that was looked for, and the message shows its resource name.
        missingId:
        {
            id = R.id.scanBarcode;
            ScannerWidget scanBarcode = ViewBindings.findChildViewById(rootView, id);
            if (scanBarcode == null) {
                break missingId;
            }

            // The root is cast without a check, so binding a view that is not a LinearLayout
            // throws ClassCastException.
            return new TestScannerwidgetBinding((LinearLayout) rootView, scanBarcode);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
