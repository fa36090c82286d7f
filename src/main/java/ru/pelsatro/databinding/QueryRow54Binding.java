/*
 * Binds the query_row_54 layout, whose root is a TableLayout containing a CheckBox and two
 * TextViews. bind finds the three children by id in the order checkMark, textInfo, textObject and
 * throws an exception naming the first absent one. Otherwise it builds an instance whose final
 * fields callers read; inflate delegates to bind after building the tree.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class QueryRow54Binding implements ViewBinding {
    @NonNull
    private final TableLayout rootView;

    /**
     * Typed as CheckBox, so the view with this id must be a CheckBox or a subclass; any other type
     * fails with ClassCastException during lookup.
     */
    @NonNull
    public final CheckBox checkMark;

    @NonNull
    public final TextView textInfo;

    @NonNull
    public final TextView textObject;

    private QueryRow54Binding(@NonNull TableLayout rootView, @NonNull CheckBox checkMark,
            @NonNull TextView textInfo, @NonNull TextView textObject) {
        this.rootView = rootView;
        this.checkMark = checkMark;
        this.textInfo = textInfo;
        this.textObject = textObject;
    }

    @Override
    @NonNull
    public TableLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static QueryRow54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static QueryRow54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, when given, supplies LayoutParams for the TableLayout root without attaching
        // it, so the returned view is the row root itself.
        View root = inflater.inflate(R.layout.query_row_54, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static QueryRow54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.checkMark;
            CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
            if (checkMark == null) {
                break missingId;
            }

            id = R.id.textInfo;
            TextView textInfo = ViewBindings.findChildViewById(rootView, id);
            if (textInfo == null) {
                break missingId;
            }

            id = R.id.textObject;
            TextView textObject = ViewBindings.findChildViewById(rootView, id);
            if (textObject == null) {
                break missingId;
            }

            // The root is cast to TableLayout only after all three children are found; a root of
            // another type then throws ClassCastException.
            return new QueryRow54Binding((TableLayout) rootView, checkMark, textInfo, textObject);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
