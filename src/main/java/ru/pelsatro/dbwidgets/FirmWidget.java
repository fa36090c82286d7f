/*
 * Picker button for a Firm, built the same way as the other list pickers. It displays the firm's
 * Descr on one scrolling line, and a click lists every firm from Firm.Companion.getAll for the
 * current database in a single-choice dialog. Bind links the widget to a reflected field so that
 * each set() keeps the host object in step, and a dialog pick runs set(), the selection listener
 * and the dismiss, in that order.
 */
package ru.pelsatro.dbwidgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.Globals;

public class FirmWidget extends Button implements View.OnClickListener, DrariLixWidget
{
	private ArrayAdapter<Firm> Adapter;

	private Firm Firm = null;
	private OnSelectedListener SelectListener = null;
	private Object 	BindObject = null;
	private Field	BindField = null;

	public FirmWidget(Context context)
	{
		super(context);

		Init(context);
	}

	public FirmWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Init(context);
	}

	public FirmWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		Init(context);
	}

	/**
	 * Uses the constructor's context for the text color. The rest sets gravity, the widget
	 * background, a single line with marquee ellipsis, and routes clicks to onClick.
	 */
	void Init(Context context)
	{
		setTextColor(ContextCompat.getColor(context, android.R.color.black));
		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.widget);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	/**
	 * The field is stored before set() so that the initial read is echoed back, and every later
	 * change lands in the same host field.
	 */
	@Override
	public void Bind(Object obj, Field field)
			throws IllegalArgumentException, IllegalAccessException
	{
		BindObject = obj;
		BindField = field;

		set(field.get(obj));
	}

	@Override
	public void Bind(Function0<?> onActivityResult, Function1<Object, Unit> onBeforeSelect) {}

	public Firm get()
	{
		return Firm;
	}

	/**
	 * Accepts only null or a Firm because of the cast. The bound field is updated only when Bind
	 * has been called, and failures there are swallowed before the text is refreshed. Null gives
	 * empty text.
	 */
	public void set(Object obj)
	{
		Firm = (Firm)obj;

		if (BindObject != null) try {
			BindField.set(BindObject, obj);
		} catch (Exception ignored) {}

		if (obj == null)
			setText("");
		else
			setText(Firm.Descr);

	}

	public void setActivityResult(Intent intent)
	{

	}

	public void setError(String error)
	{
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener onSelected)
	{
		SelectListener = onSelected;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener)
	{
		// This widget has no before-select hook, so registering one throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public void onClick(View v)
	{
		AlertDialogBuilder dlg = new AlertDialogBuilder(getContext());

		dlg.setTitle("Выберите фирму");

		// The firm list is reloaded on every click and kept in Adapter, because OnFirmSelected
		// later maps the tapped index back to a Firm through it.
		Adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice, Firm.Companion.getAll(Globals.CurrentDatabase, Globals.CurrentDatabase.Database));

		// Finds the row equal to the current firm. The value stays -1 when nothing is chosen yet
		// or the firm is no longer listed.
		int selected = -1;
		for (int i = 0; i < Adapter.getCount(); ++i)
			if (Adapter.getItem(i).equals(Firm)) {
				selected = i;
				break;
			}

		dlg.setSingleChoiceItems(Adapter, selected, OnFirmSelected);
		dlg.show();
	}

	@Override
	public void setHint(String hint)
	{
		super.setHint(hint);
	}

	/**
	 * Fired with the tapped row index. The widget updates first, so the listener already sees the
	 * new value through get().
	 */
	private DialogInterface.OnClickListener OnFirmSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			set(Adapter.getItem(which));

			if (SelectListener != null)
				SelectListener.onSelected(FirmWidget.this);

			dialog.dismiss();
		}
	};

}
