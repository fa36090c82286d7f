/*
 * Button that picks a document reason (DocReason) for the client of a bound object, showing its
 * description with HTML reduced to text, one line per description line. A click builds a themed
 * ListView backed by DocReasonsAdapter, which loads DocReason.getAll with the table id from the
 * layout attributes. In single mode a tapped row goes through OnDocReasonSelected. In multiselect
 * mode rows carry checkboxes whose state lives in the adapter's checked array, and the dismiss
 * listener combines the checked rows into one DocReason. Both paths call set(), which updates the
 * text and the bound field, and then tell the OnSelectedListener.
 */
package ru.rendafen.dbwidgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.resources.R;
import ru.rendafen.dbobjects.Client;
import ru.rendafen.dbobjects.DocReason;

public class DocReasonWidget extends Button implements View.OnClickListener, DrariLixWidget
{
	private DocReasonsAdapter Adapter;

	private DocReason DocReason = null;
	private OnSelectedListener SelectListener = null;
	private Object 	BindObject = null;
	private Field	BindField = null;

	/*
		read from the DrariLix styleable attributes;
		with multiselect each non-negative reason gets a checkbox
	*/
	private int		tableId = -1;
	private boolean multiselect = false;

	public DocReasonWidget(Context context)
	{
		super(context);

		Init(context, null);
	}

	public DocReasonWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Init(context, attrs);
	}

	public DocReasonWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		Init(context, attrs);
	}

	/**
	 * When attributes exist, table_id defaults to 0 and multiselect to false; without them tableId
	 * keeps -1. The TypedArray is recycled after reading. Unlike the other pickers there is no
	 * setSingleLine, so the multi-line text built in set() can show.
	 */
	void Init(Context context, AttributeSet attrs)
	{
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrariLix);
			tableId = a.getInt(R.styleable.DrariLix_table_id, 0);
			multiselect = a.getBoolean(R.styleable.DrariLix_multiselect, false);
			a.recycle();
		}

		setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.widget);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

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

	public DocReason get()
	{
		return DocReason;
	}

	public void set(Object obj)
	{
		DocReason = (DocReason)obj;

		if (BindObject != null) try {
			BindField.set(BindObject, obj);
		} catch (Exception ex) {}

		if (obj == null)
			setText("");
		else {
			// Each "\n"-separated line of Descr goes through Html.fromHtml on its own and the
			// lines are rejoined with "\n". For example, "<b>A</b>\nB" shows as A and B on two
			// lines; toString keeps the text and drops the styling.
			String[] strings = DocReason.Descr.split("\n");
			StringBuilder str = new StringBuilder();
			boolean first = true;
			for (String s : strings)
			{
				if (first)
					first = false;
				else
					str.append("\n");
				str.append(Html.fromHtml(s));
			}
			setText(str.toString());
		}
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
		throw new UnsupportedOperationException();
	}

	public void onClick(View v)
	{
		AlertDialogBuilder dlg = new AlertDialogBuilder(getContext());
		// This first dialog is created only to get a themed context for the adapter and ListView.
		// The dialog actually displayed is the one that show() returns below.
		Dialog dialog = dlg.create();
		dlg.setTitle("Документ основание");

		String clientId = "";
		// Reflection looks for a public field named Client on the bound object. With no bound
		// object, no such field, or a null Client, the exception is swallowed and clientId stays
		// "".
		try {
			clientId = ((Client)BindObject.getClass().getField("Client").get(BindObject)).Id;
		} catch (Exception ex) {
			// nothing to do
		}

		Adapter = new DocReasonsAdapter(clientId, dialog.getContext());

		int selected = -1;
		for (int i = 0; i < Adapter.getCount(); ++i)
			if (Adapter.getItem(i).equals(DocReason)) {
				selected = i;
				break;
			}

		// setSelection scrolls the list to the current value's row. The background color is
		// resolved from the theme's colorForeground attribute.
		ListView listView = new ListView(dialog.getContext());
		listView.setAdapter(Adapter);
		listView.setSelection(selected);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TypedValue typedValue = new TypedValue();
		dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
		listView.setBackgroundColor(typedValue.data);

		dlg.setView(listView);
		// The dismiss listener and the padding reset go on the shown dialog, since the list only
		// has a parent once the dialog is on screen.
		dialog = dlg.show();
		dialog.setOnDismissListener(onDialogClosed);
		((ViewGroup)(listView.getParent())).setPadding(0, 0, 0, 0);
		final Dialog shown = dialog;
		// Row taps are wired here only in single mode. In multiselect mode getView gives each row
		// a click handler that toggles its checkbox, and the value is committed when the dialog is
		// dismissed.
		if (!multiselect)
			listView.setOnItemClickListener((parent, view, position, id) -> OnDocReasonSelected.onClick(shown, position));
	}

	@Override
	public void setHint(String hint)
	{
		super.setHint(hint);
	}

	/**
	 * which is the list position passed from the item click listener in onClick. The value is set
	 * before the listener runs and before the dialog closes.
	 */
	DialogInterface.OnClickListener OnDocReasonSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			set(Adapter.getItem(which));

			if (SelectListener != null)
				SelectListener.onSelected(DocReasonWidget.this);

			dialog.dismiss();
		}
	};

	private DialogInterface.OnDismissListener onDialogClosed = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dlg)
		{
			// On every dismiss in multiselect mode the value is replaced by a DocReason built from
			// the checked rows in list order. With nothing checked it gets an empty array. set()
			// also updates the button text and the bound field.
			if (!multiselect)
				return;
			List<DocReason> list = new ArrayList<>();
			for (int i = 0; i < Adapter.checked.length; ++i)
				if (Adapter.checked[i])
					list.add(Adapter.docReasons[i]);
			set(new DocReason(list.toArray(new DocReason[list.size()])));
			if (SelectListener != null)
				SelectListener.onSelected(DocReasonWidget.this);
		}
	};

	// list of document reasons, each with an optional checkbox
	class DocReasonsAdapter extends BaseAdapter
	{
		DocReason[] docReasons;
		boolean[]	checked;
		Context		context;
		float		scale;

		/**
		 * Loads all reasons for the table and client, then pre-checks every entry equal to the
		 * current value, so reopening the dialog keeps the earlier pick checked.
		 */
		public DocReasonsAdapter(String clientId, Context context)
		{
			docReasons = DocReason.getAll(tableId, "", clientId, "");
			checked = new boolean[docReasons.length];
			if (DocReason != null)
				for (int i = 0; i < docReasons.length; ++i)
					if (DocReason.equals(docReasons[i]))
						checked[i] = true;
			this.context = context;
			scale = context.getResources().getDisplayMetrics().density;
		}

		/**
		 * The checkbox tag holds the row position set in getView, so each toggle is recorded in
		 * checked at that index.
		 */
		CompoundButton.OnCheckedChangeListener onCheckChanged = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean checked)
			{
				DocReasonsAdapter.this.checked[(Integer) cb.getTag()] = checked;
			}
		};

		@Override
		public int getCount()
		{
			return docReasons.length;
		}

		@Override
		public Object getItem(int pos)
		{
			return docReasons[pos];
		}

		@Override
		public long getItemId(int pos)
		{
			// Every row reports id 0; rows are addressed only by position.
			return 0;
		}

		// inflate a view if it isn't inflated yet,
		// fills in the fields in the view,
		// sets up the checkbox
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			DocReason docReason = docReasons[pos];
			LinearLayout linearLayout;
			if (convertView == null) {
				// A row view is inflated without a parent only when ListView has none to reuse;
				// otherwise the recycled convertView is refilled.
				linearLayout = (LinearLayout)LayoutInflater.from(context).inflate(ru.rendafen.R.layout.docreason_item_53, null);
			}
			else
				linearLayout = (LinearLayout)convertView;

			TextView textDescr = (TextView)linearLayout.findViewById(ru.rendafen.R.id.textDescr);
			TextView textInfo = (TextView)linearLayout.findViewById(ru.rendafen.R.id.textInfo);
			TextView textSum = (TextView)linearLayout.findViewById(ru.rendafen.R.id.textSum);

			textDescr.setText(Html.fromHtml(docReason.Descr));
			textSum.setText(Formatter.formatSum(getResources(), docReason.getSum(), true, true));
			textInfo.setText(docReason.getInfo().trim());

			if (multiselect)
			{
				CheckBox checkbox = (CheckBox) linearLayout.findViewById(ru.rendafen.R.id.checkMark);
				// allow check only for non-negative sums
				if (docReason.getSum() >= 0.0) {
					// The listener is removed before setChecked so that restoring the state on a
					// recycled view does not fire onCheckChanged with the tag of the row it showed
					// last.
					checkbox.setOnCheckedChangeListener(null);
					checkbox.setChecked(checked[pos]);
					checkbox.setTag(pos);
					checkbox.setOnCheckedChangeListener(onCheckChanged);
					linearLayout.setOnClickListener((v) -> checkbox.toggle());
					checkbox.setVisibility(View.VISIBLE);
				} else {
					// Rows with a negative sum are also forced false in checked, so the dismiss
					// handler never collects them. INVISIBLE rather than GONE keeps the box's
					// space in the row.
					checkbox.setOnCheckedChangeListener(null);
					checkbox.setChecked(false);
					checked[pos] = false;
					checkbox.setTag(pos);
					checkbox.setOnCheckedChangeListener(onCheckChanged);
					checkbox.setVisibility(View.INVISIBLE);
				}
			}

			return linearLayout;
		}
	}
}
