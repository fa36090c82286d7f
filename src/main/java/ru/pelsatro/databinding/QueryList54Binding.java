/*
 * Binds the query_list_54 layout: a LinearLayout root holding OK and Cancel buttons, a button row
 * container, a ListView and a TextView registered under the framework's empty id. bind checks the
 * five children in field order and throws with the name of the first missing id; otherwise it
 * passes them all to the private constructor. inflate always finishes through bind.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class QueryList54Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonCancel;

    @NonNull
    public final Button buttonOK;

    @NonNull
    public final TextView empty;

    @NonNull
    public final LinearLayout layoutButtons;

    @NonNull
    public final ListView listObjects;

    private QueryList54Binding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
            @NonNull Button buttonOK, @NonNull TextView empty,
            @NonNull LinearLayout layoutButtons, @NonNull ListView listObjects) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonOK = buttonOK;
        this.empty = empty;
        this.layoutButtons = layoutButtons;
        this.listObjects = listObjects;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static QueryList54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static QueryList54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the returned view is the LinearLayout root that
        // bind casts, even when the caller asked to attach.
        View root = inflater.inflate(R.layout.query_list_54, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static QueryList54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.buttonCancel;
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonOK;
            Button buttonOK = ViewBindings.findChildViewById(rootView, id);
            if (buttonOK == null) {
                break missingId;
            }

            // This uses the framework id rather than ru.pelsatro.R, so the layout must declare the
            // view as @android:id/empty.
            id = android.R.id.empty;
            // If this view is missing, getResourceName below yields a name in the android package
            // rather than ru.pelsatro, so the message ends in android:id/empty.
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.layoutButtons;
            LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
            if (layoutButtons == null) {
                break missingId;
            }

            // listObjects is checked last, so it is reported only when the four earlier lookups
            // have all succeeded.
            id = R.id.listObjects;
            ListView listObjects = ViewBindings.findChildViewById(rootView, id);
            if (listObjects == null) {
                break missingId;
            }

            // Reached only when all five lookups returned views; the cast to LinearLayout fails
            // with ClassCastException if the root has another type.
            return new QueryList54Binding((LinearLayout) rootView, buttonCancel, buttonOK, empty,
                    layoutButtons, listObjects);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // For example, when the OK button is absent the message reads Missing required view with
        // ID: ru.pelsatro:id/buttonOK.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
