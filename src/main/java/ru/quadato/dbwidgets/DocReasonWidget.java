/*
 * Button editing a DocReason value that can also be written back to a field of a bound object by
 * reflection. A click builds a list dialog over reasons loaded for the configured table and the
 * bound object's client. In single mode a row click stores that row, notifies the listener and
 * dismisses. In multiselect mode, checkboxes record choices in the adapter's checked array and the
 * dismiss listener combines them into one value. The adapter is rebuilt on each click and shared
 * by the row handler, the dismiss listener and the checkbox listener.
 */
package ru.quadato.dbwidgets;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.resources.R;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.DocReason;

/**
 * Button for a DocReason. The dialog lists reasons for tableId and the bound object's client. The
 * value is a row clicked, or in multiselect mode, one DocReason built from the checked rows when
 * the dialog is dismissed.
 */
public class DocReasonWidget extends Button implements View.OnClickListener, DrariLixWidget {

	/**
	 * Replaced on every click; the selection handler and the dismiss listener both read from the
	 * adapter of the dialog opened last.
	 */
	private DocReasonsAdapter Adapter;

	private DocReason		docReason		= null;
	private OnSelectedListener	SelectListener	= null;
	private Object				BindObject		= null;	// Object to bind object
	private Field				BindField		= null;	// Field to bind object

	/**
	 * Stays -1 when the widget is created from code; when it is inflated from XML it takes
	 * table_id, with 0 if that attribute is absent.
	 */
	private int		tableId			= -1;
	private boolean	multiselect		= false;

	
	public DocReasonWidget(Context context) {
		super(context);
		Init(context,null);
	}

	public DocReasonWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context,attrs);
	}

	public DocReasonWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(context,attrs);
	}
	
	void Init(Context context, AttributeSet attrs) {

		if (attrs!=null) {
			TypedArray T = context.obtainStyledAttributes(attrs, R.styleable.DrariLix);
			tableId = T.getInt(R.styleable.DrariLix_table_id, 0);
			multiselect = T.getBoolean(R.styleable.DrariLix_multiselect, false);
			T.recycle();
	    }

		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.widget);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
		// The target is stored first, so the value read from the field passes through set and is
		// written back into it.
		BindObject = obj;
		BindField = field;
		set(field.get(obj));
	}

	@Override
	public DocReason get() {
		return docReason;
	}

	@Override
	public void set(Object value) {
		docReason = (DocReason) value;
		if (BindObject != null) try {
			BindField.set(BindObject, value);
		} catch (Exception e) {
		}
		if (value == null)
			setText("");
		else {
			// Each line is converted on its own because Html.fromHtml treats a newline as plain
			// whitespace, so rejoining with explicit newlines keeps the line breaks; toString then
			// keeps only the characters, so HTML styling is not shown.
			String[] lines = docReason.Descr.split("\n");
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for (String line : lines) {
				if (first) 
					first = false;
				else
					result.append("\n");
				result.append(Html.fromHtml(line));
			}
			setText(result.toString());
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener callback) {
		SelectListener = callback;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener callback) {
		throw new UnsupportedOperationException();
	}

	//
	// select method by dialog box
	//
	DialogInterface.OnClickListener OnDocReasonSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			set(Adapter.getItem(which));
			if (SelectListener != null) SelectListener.onSelected(DocReasonWidget.this);
			dialog.dismiss();
		}
	};

	@Override
	public void setHint(String str) {
		super.setHint(str);
	}

	@Override
	public void onClick(View v) {
		AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
		// This dialog is never shown; it is used only for its themed context when building the
		// list and rows, while the dialog on screen is the one returned by builder.show().
		Dialog dlg = builder.create();
		builder.setTitle("Документ основание");
		String cid = "";
		
		// With no bound object, no public Client field or a null client, the exception is
		// swallowed and cid stays empty, and it is passed on as the client filter.
		try {
			Client C = (Client) (BindObject.getClass().getField("Client").get(BindObject));
			cid = C.Id;
		} catch (Exception e) {
		}
		
		Adapter = new DocReasonsAdapter(cid, dlg.getContext());
		int sel = -1;

		for (int i = 0; i < Adapter.getCount(); i++) 
			if (Adapter.getItem(i).equals(docReason)) {
				sel = i;
				break;
			}

		ListView lv = new ListView(dlg.getContext());

		lv.setAdapter(Adapter);
		// This only scrolls to the current row; which boxes are checked comes from the adapter's
		// checked array.
		lv.setSelection(sel);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

		lv.setLayoutParams(layoutParams);

		// Устанавливаем фон диалога по стилю
		TypedValue typedValue = new TypedValue();
		dlg.getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
		lv.setBackgroundColor(typedValue.data);

		builder.setView(lv);
		// In multiselect mode any dismissal commits the checked rows, including back or tapping
		// outside.
		final Dialog shown = builder.show();
		shown.setOnDismissListener(onDialogClosed);
		if (!multiselect) {
			// A row click selects that row through the selection handler.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Passing the shown dialog lets the handler dismiss it after storing the row;
					// that dismissal also runs onDialogClosed, which returns at once in single
					// mode.
					OnDocReasonSelected.onClick(shown, position);
				}
			});
		}
		
		// After show the list sits inside the dialog's content container, and clearing that
		// container's padding lets the list fill it.
		ViewGroup Parent = (ViewGroup) lv.getParent();
		Parent.setPadding(0, 0, 0, 0);
	}
	
	//
	// select methods by multiselect aware dialog 
	//
	
	private DialogInterface.OnDismissListener onDialogClosed = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// In single mode the row handler has already stored any choice, so closing by back or
			// an outside tap leaves the value as it was.
			if (!multiselect)
				return;
			ArrayList<DocReason> selected = new ArrayList<>();
			for (int i=0; i<Adapter.checked.length; i++) {
				if (Adapter.checked[i])
					selected.add(Adapter.docReasons[i]);
			}
			// Checked rows are combined in list order; with none checked the value is built from
			// an empty array and still replaces the previous one.
			docReason = new DocReason(selected.toArray(new DocReason[selected.size()]));
			set(docReason);
			if (SelectListener != null) SelectListener.onSelected(DocReasonWidget.this);
		}		
	};

	/**
	 * Loads reasons once per dialog and keeps a checked array of the same length, so index i in
	 * docReasons, checked and a checkbox tag names the same row.
	 */
	class DocReasonsAdapter extends BaseAdapter {
		
		Context			context;
		DocReason[]		docReasons;
		float			scale;
		boolean []		checked;
				
		public DocReasonsAdapter(String clientId, Context Ctx) {
			
			docReasons = DocReason.getAll(tableId, "", clientId, "");
			
			checked = new boolean[docReasons.length];			
			
			// Rows equal to the current value start checked, so reopening after a choice
			// pre-checks that row.
			if (docReason!=null) {
				for (int i=0; i<docReasons.length; i++) {
					if (docReason.equals(docReasons[i]))
						checked[i] = true;
				}	
			}
			
			context = Ctx;
			scale = Ctx.getResources().getDisplayMetrics().density;
		}
		
		@Override
		public int getCount() {
			return docReasons.length;
		}

		@Override
		public Object getItem(int position) {
			return docReasons[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View container, ViewGroup parent) {
			DocReason dr = docReasons[position];
				
			LinearLayout layout = container != null ?  (LinearLayout)container : (LinearLayout)LayoutInflater.from(context).inflate(ru.quadato.R.layout.docreason_item_52, null);

			TextView textDescr = (TextView) layout.findViewById(ru.quadato.R.id.textDescr);
			TextView textInfo = (TextView) layout.findViewById(ru.quadato.R.id.textInfo);
		    TextView textSum = (TextView) layout.findViewById(ru.quadato.R.id.textSum);
		    		    
		    textDescr.setText(Html.fromHtml(dr.Descr));
		    textSum.setText(Formatter.formatSum(getResources(), dr.getSum().doubleValue(),true,true));
			textInfo.setText(dr.getInfo().trim());
			
			// Without multiselect, checked is not used; a row click selects the row.
			if (multiselect) {
				CheckBox cb = (CheckBox) layout.findViewById(ru.quadato.R.id.checkMark);
				if (dr.getSum()>=0) {
					// The listener is detached before setChecked, so restoring a recycled checkbox
					// does not write into checked for the row it showed before; the tag then
					// points the listener at this position.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(checked[position]);
					cb.setTag(Integer.valueOf(position));
					cb.setOnCheckedChangeListener(onCheckChanged);
					cb.setVisibility(CheckBox.VISIBLE);
				} else {
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(false);
					checked[position] = false;
					cb.setTag(Integer.valueOf(position));
					cb.setOnCheckedChangeListener(onCheckChanged);
					cb.setVisibility(CheckBox.INVISIBLE);
				}
			}
			
			return layout;
		}
		
		CompoundButton.OnCheckedChangeListener onCheckChanged = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checked[(Integer)buttonView.getTag()] = isChecked;
			}    		
    	};
		
	}

	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
	}

	public void setActivityResult(Intent intent) {
	}
	
	@Override
	public void setError(String message) {
	}
}
