/*
 * Wraps the plus_minus_54 layout. bind looks up forty-one required child views by id under a
 * ScrollView root. It stops at the first view that is absent and throws an exception naming it;
 * otherwise it hands every view to the private constructor, which stores each one in a final
 * field. The two inflate overloads build the view tree from R.layout.plus_minus_54 and then
 * delegate to bind, so both entry points go through the same checks. Callers read the public
 * fields and getRoot after construction, and because every field is final those references never
 * change afterwards.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

/**
 * Holds direct references to the views of one inflated plus_minus_54 tree. Instances come only
 * from bind, called directly or through inflate, because the constructor is private. Each instance
 * holds exactly the views found under the root it was given.
 */
public final class PlusMinus54Binding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. It is typed as ScrollView because bind casts the
     * root to that type, so a root of any other type fails there with ClassCastException.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Every public field below is marked NonNull because bind returns an instance only after each
     * lookup has returned a non-null view. A missing id throws before the constructor runs.
     */
    @NonNull
    public final Button buttonCancel;

    /**
     * Minus buttons come in two series, F1 to F3 and I1 to I6, nine in all. The plus buttons
     * mirror them one for one with the same suffixes.
     */
    @NonNull
    public final Button buttonMinusF1;

    @NonNull
    public final Button buttonMinusF2;

    @NonNull
    public final Button buttonMinusF3;

    @NonNull
    public final Button buttonMinusI1;

    @NonNull
    public final Button buttonMinusI2;

    @NonNull
    public final Button buttonMinusI3;

    @NonNull
    public final Button buttonMinusI4;

    @NonNull
    public final Button buttonMinusI5;

    @NonNull
    public final Button buttonMinusI6;

    /**
     * Together with buttonCancel, this is one of the only two buttons without a numbered suffix.
     */
    @NonNull
    public final Button buttonOK;

    @NonNull
    public final Button buttonPlusF1;

    @NonNull
    public final Button buttonPlusF2;

    @NonNull
    public final Button buttonPlusF3;

    @NonNull
    public final Button buttonPlusI1;

    @NonNull
    public final Button buttonPlusI2;

    @NonNull
    public final Button buttonPlusI3;

    @NonNull
    public final Button buttonPlusI4;

    @NonNull
    public final Button buttonPlusI5;

    @NonNull
    public final Button buttonPlusI6;

    /**
     * The single EditText in the binding. bind assigns the lookup result to an EditText, so the
     * view carrying R.id.editValue must be an EditText or a subclass, or the assignment fails with
     * ClassCastException.
     */
    @NonNull
    public final EditText editValue;

    /**
     * Text views follow the same F1 to F3 and I1 to I6 suffixes as the buttons, giving nine, one
     * per suffix.
     */
    @NonNull
    public final TextView textF1;

    @NonNull
    public final TextView textF2;

    @NonNull
    public final TextView textF3;

    @NonNull
    public final TextView textI1;

    @NonNull
    public final TextView textI2;

    @NonNull
    public final TextView textI3;

    @NonNull
    public final TextView textI4;

    @NonNull
    public final TextView textI5;

    @NonNull
    public final TextView textI6;

    /**
     * LinearLayout containers again use the F1 to F3 and I1 to I6 suffixes, nine in all, plus
     * viewMinus and viewPoint below.
     */
    @NonNull
    public final LinearLayout viewF1;

    @NonNull
    public final LinearLayout viewF2;

    @NonNull
    public final LinearLayout viewF3;

    @NonNull
    public final LinearLayout viewI1;

    @NonNull
    public final LinearLayout viewI2;

    @NonNull
    public final LinearLayout viewI3;

    @NonNull
    public final LinearLayout viewI4;

    @NonNull
    public final LinearLayout viewI5;

    @NonNull
    public final LinearLayout viewI6;

    /**
     * viewMinus and viewPoint are the only containers without a numbered suffix. Like every other
     * field they are required, so removing either from the layout makes bind throw.
     */
    @NonNull
    public final LinearLayout viewMinus;

    @NonNull
    public final LinearLayout viewPoint;

    /**
     * Private so that only bind can create an instance, after it has checked every view. The
     * parameters are sorted by id name, matching the field list and the return statement in bind,
     * so a new view must be added in that order in all three places. Since twenty parameters share
     * the type Button, a swapped argument still compiles and binds the wrong button to a field.
     */
    private PlusMinus54Binding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
            @NonNull Button buttonMinusF1, @NonNull Button buttonMinusF2,
            @NonNull Button buttonMinusF3, @NonNull Button buttonMinusI1,
            @NonNull Button buttonMinusI2, @NonNull Button buttonMinusI3,
            @NonNull Button buttonMinusI4, @NonNull Button buttonMinusI5,
            @NonNull Button buttonMinusI6, @NonNull Button buttonOK, @NonNull Button buttonPlusF1,
            @NonNull Button buttonPlusF2, @NonNull Button buttonPlusF3, @NonNull Button buttonPlusI1,
            @NonNull Button buttonPlusI2, @NonNull Button buttonPlusI3, @NonNull Button buttonPlusI4,
            @NonNull Button buttonPlusI5, @NonNull Button buttonPlusI6, @NonNull EditText editValue,
            @NonNull TextView textF1, @NonNull TextView textF2, @NonNull TextView textF3,
            @NonNull TextView textI1, @NonNull TextView textI2, @NonNull TextView textI3,
            @NonNull TextView textI4, @NonNull TextView textI5, @NonNull TextView textI6,
            @NonNull LinearLayout viewF1, @NonNull LinearLayout viewF2, @NonNull LinearLayout viewF3,
            @NonNull LinearLayout viewI1, @NonNull LinearLayout viewI2, @NonNull LinearLayout viewI3,
            @NonNull LinearLayout viewI4, @NonNull LinearLayout viewI5, @NonNull LinearLayout viewI6,
            @NonNull LinearLayout viewMinus, @NonNull LinearLayout viewPoint) {
        // Plain assignments with no checks; the non-null guarantee rests entirely on bind having
        // verified every argument first.
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonMinusF1 = buttonMinusF1;
        this.buttonMinusF2 = buttonMinusF2;
        this.buttonMinusF3 = buttonMinusF3;
        this.buttonMinusI1 = buttonMinusI1;
        this.buttonMinusI2 = buttonMinusI2;
        this.buttonMinusI3 = buttonMinusI3;
        this.buttonMinusI4 = buttonMinusI4;
        this.buttonMinusI5 = buttonMinusI5;
        this.buttonMinusI6 = buttonMinusI6;
        this.buttonOK = buttonOK;
        this.buttonPlusF1 = buttonPlusF1;
        this.buttonPlusF2 = buttonPlusF2;
        this.buttonPlusF3 = buttonPlusF3;
        this.buttonPlusI1 = buttonPlusI1;
        this.buttonPlusI2 = buttonPlusI2;
        this.buttonPlusI3 = buttonPlusI3;
        this.buttonPlusI4 = buttonPlusI4;
        this.buttonPlusI5 = buttonPlusI5;
        this.buttonPlusI6 = buttonPlusI6;
        this.editValue = editValue;
        this.textF1 = textF1;
        this.textF2 = textF2;
        this.textF3 = textF3;
        this.textI1 = textI1;
        this.textI2 = textI2;
        this.textI3 = textI3;
        this.textI4 = textI4;
        this.textI5 = textI5;
        this.textI6 = textI6;
        this.viewF1 = viewF1;
        this.viewF2 = viewF2;
        this.viewF3 = viewF3;
        this.viewI1 = viewI1;
        this.viewI2 = viewI2;
        this.viewI3 = viewI3;
        this.viewI4 = viewI4;
        this.viewI5 = viewI5;
        this.viewI6 = viewI6;
        this.viewMinus = viewMinus;
        this.viewPoint = viewPoint;
    }

    /**
     * Returns the same ScrollView object that bind received, not a new view, so it is the
     * outermost view of the bound tree.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the layout attributes declared on the ScrollView root are not
     * turned into LayoutParams, because the inflater has no parent to generate them from.
     */
    @NonNull
    public static PlusMinus54Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false. With true and a null parent,
     * parent.addView throws NullPointerException before bind runs.
     */
    @NonNull
    public static PlusMinus54Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent but false so the inflater can build LayoutParams of the parent's type from
        // the root's layout attributes while leaving attachment to the explicit addView below. The
        // returned view is therefore the inflated root itself rather than parent, which is what
        // bind needs in order to cast it to ScrollView.
        View root = inflater.inflate(R.layout.plus_minus_54, parent, false);
        // Attaching after inflation keeps the LayoutParams already set on root, so the ScrollView
        // is added with the sizes the layout declares.
        if (attachToParent) {
            parent.addView(root);
        }
        // Inflation has finished before bind runs, so the lookups see the complete tree. A layout
        // missing any required id throws here, after the root may already have been added to
        // parent.
        return bind(root);
    }

    /**
     * Can also be called on a tree inflated elsewhere, as long as its root is a ScrollView
     * containing every required id. The lookups run in field order, so when several views are
     * absent the exception names only the first of them in that order.
     */
    @NonNull
    public static PlusMinus54Binding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // The successful path returns from inside this labeled block. Each failed lookup breaks
        // out with id still holding the id just searched for, so the code after the block knows
        // which view was missing without keeping a separate variable per view.
        missingId: {
            // id is set before each lookup, not after, because the break must leave it holding the
            // failing id. For example, if buttonCancel is found and buttonMinusF1 is not, id
            // equals R.id.buttonMinusF1 when control leaves the block.
            id = R.id.buttonCancel;
            // ViewBindings.findChildViewById searches the descendants of rootView, not rootView
            // itself, and returns null when nothing matches. The result is cast to Button at this
            // assignment, so a view of an unrelated type under this id fails with
            // ClassCastException rather than returning null.
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            // Each remaining lookup follows the same three steps: set id, search, break on null.
            // Keeping that order for every view is what makes the error message name the right id.
            id = R.id.buttonMinusF1;
            Button buttonMinusF1 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusF1 == null) {
                break missingId;
            }

            id = R.id.buttonMinusF2;
            Button buttonMinusF2 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusF2 == null) {
                break missingId;
            }

            id = R.id.buttonMinusF3;
            Button buttonMinusF3 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusF3 == null) {
                break missingId;
            }

            // The I1 to I6 minus buttons are checked after all three F ones, following the field
            // order rather than their positions in the layout.
            id = R.id.buttonMinusI1;
            Button buttonMinusI1 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusI1 == null) {
                break missingId;
            }

            id = R.id.buttonMinusI2;
            Button buttonMinusI2 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusI2 == null) {
                break missingId;
            }

            id = R.id.buttonMinusI3;
            Button buttonMinusI3 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusI3 == null) {
                break missingId;
            }

            id = R.id.buttonMinusI4;
            Button buttonMinusI4 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusI4 == null) {
                break missingId;
            }

            id = R.id.buttonMinusI5;
            Button buttonMinusI5 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusI5 == null) {
                break missingId;
            }

            id = R.id.buttonMinusI6;
            Button buttonMinusI6 = ViewBindings.findChildViewById(rootView, id);
            if (buttonMinusI6 == null) {
                break missingId;
            }

            id = R.id.buttonOK;
            Button buttonOK = ViewBindings.findChildViewById(rootView, id);
            if (buttonOK == null) {
                break missingId;
            }

            // Plus buttons repeat the F-then-I order used for the minus buttons.
            id = R.id.buttonPlusF1;
            Button buttonPlusF1 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusF1 == null) {
                break missingId;
            }

            id = R.id.buttonPlusF2;
            Button buttonPlusF2 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusF2 == null) {
                break missingId;
            }

            id = R.id.buttonPlusF3;
            Button buttonPlusF3 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusF3 == null) {
                break missingId;
            }

            id = R.id.buttonPlusI1;
            Button buttonPlusI1 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusI1 == null) {
                break missingId;
            }

            id = R.id.buttonPlusI2;
            Button buttonPlusI2 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusI2 == null) {
                break missingId;
            }

            id = R.id.buttonPlusI3;
            Button buttonPlusI3 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusI3 == null) {
                break missingId;
            }

            id = R.id.buttonPlusI4;
            Button buttonPlusI4 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusI4 == null) {
                break missingId;
            }

            id = R.id.buttonPlusI5;
            Button buttonPlusI5 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusI5 == null) {
                break missingId;
            }

            id = R.id.buttonPlusI6;
            Button buttonPlusI6 = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlusI6 == null) {
                break missingId;
            }

            // The EditText is checked after all twenty buttons. Its place in this sequence matters
            // only when it and another view are both missing, since only the first is reported.
            id = R.id.editValue;
            EditText editValue = ViewBindings.findChildViewById(rootView, id);
            if (editValue == null) {
                break missingId;
            }

            // These nine lookups accept any TextView subclass under these ids, because the result
            // is cast only to TextView.
            id = R.id.textF1;
            TextView textF1 = ViewBindings.findChildViewById(rootView, id);
            if (textF1 == null) {
                break missingId;
            }

            id = R.id.textF2;
            TextView textF2 = ViewBindings.findChildViewById(rootView, id);
            if (textF2 == null) {
                break missingId;
            }

            id = R.id.textF3;
            TextView textF3 = ViewBindings.findChildViewById(rootView, id);
            if (textF3 == null) {
                break missingId;
            }

            id = R.id.textI1;
            TextView textI1 = ViewBindings.findChildViewById(rootView, id);
            if (textI1 == null) {
                break missingId;
            }

            id = R.id.textI2;
            TextView textI2 = ViewBindings.findChildViewById(rootView, id);
            if (textI2 == null) {
                break missingId;
            }

            id = R.id.textI3;
            TextView textI3 = ViewBindings.findChildViewById(rootView, id);
            if (textI3 == null) {
                break missingId;
            }

            id = R.id.textI4;
            TextView textI4 = ViewBindings.findChildViewById(rootView, id);
            if (textI4 == null) {
                break missingId;
            }

            id = R.id.textI5;
            TextView textI5 = ViewBindings.findChildViewById(rootView, id);
            if (textI5 == null) {
                break missingId;
            }

            id = R.id.textI6;
            TextView textI6 = ViewBindings.findChildViewById(rootView, id);
            if (textI6 == null) {
                break missingId;
            }

            // Container lookups come last among the suffixed views; each of these ids must belong
            // to a LinearLayout or a subclass.
            id = R.id.viewF1;
            LinearLayout viewF1 = ViewBindings.findChildViewById(rootView, id);
            if (viewF1 == null) {
                break missingId;
            }

            id = R.id.viewF2;
            LinearLayout viewF2 = ViewBindings.findChildViewById(rootView, id);
            if (viewF2 == null) {
                break missingId;
            }

            id = R.id.viewF3;
            LinearLayout viewF3 = ViewBindings.findChildViewById(rootView, id);
            if (viewF3 == null) {
                break missingId;
            }

            id = R.id.viewI1;
            LinearLayout viewI1 = ViewBindings.findChildViewById(rootView, id);
            if (viewI1 == null) {
                break missingId;
            }

            id = R.id.viewI2;
            LinearLayout viewI2 = ViewBindings.findChildViewById(rootView, id);
            if (viewI2 == null) {
                break missingId;
            }

            id = R.id.viewI3;
            LinearLayout viewI3 = ViewBindings.findChildViewById(rootView, id);
            if (viewI3 == null) {
                break missingId;
            }

            id = R.id.viewI4;
            LinearLayout viewI4 = ViewBindings.findChildViewById(rootView, id);
            if (viewI4 == null) {
                break missingId;
            }

            id = R.id.viewI5;
            LinearLayout viewI5 = ViewBindings.findChildViewById(rootView, id);
            if (viewI5 == null) {
                break missingId;
            }

            id = R.id.viewI6;
            LinearLayout viewI6 = ViewBindings.findChildViewById(rootView, id);
            if (viewI6 == null) {
                break missingId;
            }

            // The two unsuffixed containers are checked last. If all earlier views exist and one
            // of these is missing, the exception names it.
            id = R.id.viewMinus;
            LinearLayout viewMinus = ViewBindings.findChildViewById(rootView, id);
            if (viewMinus == null) {
                break missingId;
            }

            // This is the last required lookup; reaching the return statement means all forty-one
            // searches returned a view.
            id = R.id.viewPoint;
            LinearLayout viewPoint = ViewBindings.findChildViewById(rootView, id);
            if (viewPoint == null) {
                break missingId;
            }

            // The cast to ScrollView happens only after every child is found. A root of the wrong
            // type whose children are missing therefore reports the missing id first, while one
            // with all children present fails here with ClassCastException.
            return new PlusMinus54Binding((ScrollView) rootView, buttonCancel, buttonMinusF1,
                    buttonMinusF2, buttonMinusF3, buttonMinusI1, buttonMinusI2, buttonMinusI3,
                    buttonMinusI4, buttonMinusI5, buttonMinusI6, buttonOK, buttonPlusF1,
                    buttonPlusF2, buttonPlusF3, buttonPlusI1, buttonPlusI2, buttonPlusI3,
                    buttonPlusI4, buttonPlusI5, buttonPlusI6, editValue, textF1, textF2, textF3,
                    textI1, textI2, textI3, textI4, textI5, textI6, viewF1, viewF2, viewF3, viewI1,
                    viewI2, viewI3, viewI4, viewI5, viewI6, viewMinus, viewPoint);
        }
        // Reached only through a break. getResourceName turns the numeric id into a full name such
        // as ru.pelsatro:id/viewPoint, and throws Resources.NotFoundException instead if the id is
        // unknown to rootView's resources.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing rather than returning null keeps the NonNull return type true. For the name
        // above, the message reads Missing required view with ID: ru.pelsatro:id/viewPoint.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
