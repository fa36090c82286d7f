/*
 * Android screen for the new-client document. init first checks the user setting that allows new
 * clients and finishes the activity if it is off. Otherwise it builds a NewClientDocument, either
 * fresh or loaded by the intent's ID, and lays out four tabs. prepareControls runs after the
 * inherited control setup: it fills requisite defaults into the document and refreshes the
 * requisites widget only when the text differs. Doc, db, dbParams, contextDrariLix, client and
 * helper are inherited and shared by all the methods here.
 */
package ru.belrorex.documents;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.pelsatro.R;

public class NewClientActivity  extends ru.pelsatro.documents.NewClientActivity {

	@Override
	public void initHelper() {
		// Builds the helper from this package's DocumentActivityHelper, bound to this activity and
		// the inherited client.
		helper = new DocumentActivityHelper(this, client);
	}

	@Override
	protected boolean init() {

		// Without the setting the document must not open: the refusal is traced and logged, the
		// activity finishes, and false reports that init failed.
		if (!UserSettings.INSTANCE.isNewClientEnabled(db)) {
			Log.trace("Недостаточно прав для использования документа Новый клиент");
			Log.logError("Недостаточно прав для использования документа Новый клиент");
			finish();
			return false;
		}

		Intent intent = getIntent();

		// A blank document is registered before the action check, so Doc is never null even when
		// the action is neither New nor Open.
		Doc = new NewClientDocument(new DrariLixContext(this, dbParams, db));
		super.setDoc(Doc);

		if (intent.getAction().equals("New"))
			Doc.New();
		else if (intent.getAction().equals("Open")) {
			// A missing ID extra yields 0, which goes straight to the loader.
			int id = intent.getIntExtra("ID", 0);
			// Opening replaces Doc with the instance returned by the DocInfo loader, which is why
			// setDoc is called again below.
			Doc = (NewClientDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, id);
		}
		super.setDoc(Doc);

		setContentView(R.layout.new_client_54);

		// TabHost.setup must run before addTab when the host is found with findViewById.
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();

		LayoutInflater inflater = LayoutInflater.from(this);

		// Each indicator is inflated separately because one view can have only one parent.
		View v1 = inflater.inflate(ru.drarilix.resources.R.layout.tab_indicator_material, null);
		TextView tv1 = (TextView) v1.findViewById(android.R.id.title);
		tv1.setText(getString(ru.drarilix.resources.R.string.client));

		View v2 = inflater.inflate(ru.drarilix.resources.R.layout.tab_indicator_material, null);
		TextView tv2 = (TextView) v2.findViewById(android.R.id.title);
		tv2.setText(getString(ru.drarilix.resources.R.string.contacts));

		View v3 = inflater.inflate(ru.drarilix.resources.R.layout.tab_indicator_material, null);
		TextView tv3 = (TextView) v3.findViewById(android.R.id.title);
		tv3.setText(getString(ru.drarilix.resources.R.string.bank));

		View v4 = inflater.inflate(ru.drarilix.resources.R.layout.tab_indicator_material, null);
		TextView tv4 = (TextView) v4.findViewById(android.R.id.title);
		tv4.setText(getString(ru.drarilix.resources.R.string.other));

		// The order of addTab fixes the child indexes 0 to 3 that the height loop below relies on.
		tabs.addTab(tabs.newTabSpec("tabMain").setIndicator(v1).setContent(ru.belrorex.R.id.viewMain));
		tabs.addTab(tabs.newTabSpec("tabContacts").setIndicator(v2).setContent(ru.belrorex.R.id.viewContacts));
		tabs.addTab(tabs.newTabSpec("tabAccount").setIndicator(v3).setContent(R.id.viewAccount));
		tabs.addTab(tabs.newTabSpec("tabRequisites").setIndicator(v4).setContent(R.id.viewOther));

		// Each indicator height is set to 40 dp converted to pixels, e.g. at density 2.0 it
		// becomes 80 px, and at 1.5 it becomes 60 px after the int cast.
		float scale = getResources().getDisplayMetrics().density;
		ViewGroup.LayoutParams params0 = tabs.getTabWidget().getChildAt(0).getLayoutParams();
		params0.height = (int) (40 * scale);
		tabs.getTabWidget().getChildAt(0).setLayoutParams(params0);
		ViewGroup.LayoutParams params1 = tabs.getTabWidget().getChildAt(1).getLayoutParams();
		params1.height = (int) (40 * scale);
		tabs.getTabWidget().getChildAt(1).setLayoutParams(params1);
		ViewGroup.LayoutParams params2 = tabs.getTabWidget().getChildAt(2).getLayoutParams();
		params2.height = (int) (40 * scale);
		tabs.getTabWidget().getChildAt(2).setLayoutParams(params2);
		ViewGroup.LayoutParams params3 = tabs.getTabWidget().getChildAt(3).getLayoutParams();
		params3.height = (int) (40 * scale);
		tabs.getTabWidget().getChildAt(3).setLayoutParams(params3);
		return true;
	}


	@Override
	protected void prepareControls()
	{
		// The parent's setup runs first so the requisites widget and document fields exist before
		// defaults are applied.
		super.prepareControls();
		// заполнение реквизитов значениями по умолчанию
		String s = RequisitesUtils.Companion.updateDefaultValues(contextDrariLix.getDbParams(), contextDrariLix.getDb(), Doc.getRequisites(), Doc, Doc.getHeaderTable().Id);
		Doc.setRequisites(s);

		// обновить виджет, если реквизиты изменились
		RequisitesWidget r = (RequisitesWidget)findViewById(R.id.viewReq);
		// The widget is rewritten only on a real change, so unchanged text is left as the user
		// sees it.
		if (!Doc.getRequisites().equals(r.get()))
			r.set(Doc.getRequisites());
 	}

}
