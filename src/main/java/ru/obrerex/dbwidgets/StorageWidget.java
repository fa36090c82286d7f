/*
 * Dropdown-style button that lets the user pick one Storage from Storage.getAll() in a
 * single-choice dialog and shows the chosen item's Descr. set stores the value, copies it into the
 * bound object's field once Bind has supplied one, and updates the text. Bind reads the field's
 * current value and passes it through set. A click builds a fresh adapter and preselects the entry
 * equal to the current storage. The dialog callback then calls set and notifies the
 * OnSelectedListener only when the Id has changed.
 */
package ru.obrerex.dbwidgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.lang.reflect.Field;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.obrerex.dbobjects.Storage;

public class StorageWidget extends Button implements View.OnClickListener, DrariLixWidget {

	/**
	 * Current selection; null shows empty text.
	 */
	private Storage                     storage;
	private OnSelectedListener          SelectListener      = null;
	private Object					    BindObject			= null;
	private Field					    BindField			= null;
	/**
	 * Rebuilt on every click; the dialog callback looks up the chosen item in it by index, so it
	 * must be the adapter the open dialog shows.
	 */
	private ArrayAdapter<Storage>       Adapter;
	
	public StorageWidget(Context context) {
		super(context);
		storage = null;
		Init();
	}

	public StorageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		storage = null;
		Init();
	}

	public StorageWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		storage = null;
		Init();
	}

	void Init() {
		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setBackgroundResource(android.R.drawable.btn_dropdown);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
	}

	@Override
	public void Bind(Object dataSource, Field field) throws IllegalArgumentException, IllegalAccessException {
		BindObject = dataSource;
		BindField = field;
		set(field.get(dataSource));
	}

	@Override
	public Storage get() {
		return storage;
	}

	@Override
	public void set(Object arg0) {
		storage = (Storage)arg0;
		// Before Bind, BindObject is null and only the text and storage change; Bind calls set
		// too, so the field gets its own value written back.
		if (BindObject!=null)
			try {
				BindField.set(BindObject, arg0);
			} catch (Exception e) {}
		if (arg0==null) {
			setText("");
		} else {
			setText(storage.Descr);	
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		SelectListener = listener;
	}

	private DialogInterface.OnClickListener    OnPriceTypeSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Ids are compared as strings, a missing storage counting as empty, so choosing the
			// storage already selected closes the dialog without notifying the listener.
			String oldStorageId = storage!=null ? storage.Id : "";
			set(Adapter.getItem(which));
			String newStorageId = storage!=null ? storage.Id : "";
			if ((SelectListener!=null) && (!oldStorageId.equals(newStorageId)))
				SelectListener.onSelected(StorageWidget.this);
			dialog.dismiss();
		}
	};

	@Override
	public void onClick(View view) {
		Adapter = new ArrayAdapter<Storage>(this.getContext(), android.R.layout.select_dialog_singlechoice, Storage.getAll());
		// Stays -1, which checks no entry, when no list item equals the current storage.
		int defaultPos = -1;
		for (int i=0; i<Adapter.getCount(); i++){
			if (Adapter.getItem(i).equals(storage)) {
				defaultPos=i;
				break;
			}
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
		builder.setTitle("Выберите склад");
		// In a single-choice list a tap fires the listener at once, so the callback dismisses the
		// dialog itself.
		builder.setSingleChoiceItems(Adapter, defaultPos, OnPriceTypeSelected);
		builder.show();
	
	}
	
	@Override
	public void setHint(String arg0) {
		super.setHint(arg0);
	}

	public void setActivityResult(Intent data) {
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener onBeforeSelectListener) {
		throw new UnsupportedOperationException();
	}

}
