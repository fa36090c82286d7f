/*
 * Shows one good of a questionnaire document and lets the user fill in or view its answers. The
 * screen needs an open database, builds an info block from the good's long description and the
 * stock, plan and history extras, then loads the item form and the saved answers into the
 * questionnaire widget. OK serializes the widget's current answers back to the caller.
 */
package ru.pelsatro.documents;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.GoodRest;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.pelsatro.databinding.AnketaItem54Binding;

/**
 * Answers of the questionnaire for one good of a questionnaire document (action "EditRow").
 * Extras in: GoodId, Form (the item form), FormAnswer, Rest, Plan, History, Editable, ClientId.
 * OK returns RESULT_OK with the extra FormAnswer; Cancel returns RESULT_CANCELED; Clear empties the
 * answers.
 */
public class AnketaItemActivity extends DrariLixMaterialActivity {

    protected AnketaItem54Binding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an open database nothing can be loaded, so the screen closes before any view is
        // built.
        if (Globals.CurrentDatabase == null) {
            finish();
            return;
        }
        DrariLixContext contextDrariLix = new DrariLixContext(this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database);

        binding = AnketaItem54Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Intent intent = getIntent();
        String goodId = intent.getStringExtra("GoodId");
        String clientId = intent.getStringExtra("ClientId");
        // A caller that omits the extra gets an editable screen.
        boolean editable = intent.getBooleanExtra("Editable", true);

        Good good = Good.Companion.load(contextDrariLix, goodId, clientId);
        binding.TextGoodName.setText(good.Descr);
        setTitle(good.Descr);

        // The long description is shown with the stock, plan and history passed by the document.
        StringBuilder info = new StringBuilder();
        if (!TextUtils.isEmpty(good.getLongDescr())) info.append(good.getLongDescr());
        // The stock arrives as the row's rest object; it is shown in the good's base unit, as the lists format rests.
        Object rest = intent.getExtras() != null ? intent.getExtras().get("Rest") : null;
        // A missing rest, or an extra of another type, becomes null, so appendInfo skips the stock
        // line.
        appendInfo(info, getString(ru.drarilix.resources.R.string.rest), !(rest instanceof GoodRest) ? null
                : Formatter.formatGoodBaseCount(this, (GoodRest) rest, good, good.getDefaultUnit(), false, false, false,
                Globals.CurrentDatabase.showRestAsUpSht()));
        appendInfo(info, getString(ru.pelsatro.R.string.anketa_item_plan), intent.getStringExtra("Plan"));
        appendInfo(info, getString(ru.pelsatro.R.string.anketa_item_history), intent.getStringExtra("History"));
        binding.textLongDescr.setText(info);
        // The block is hidden when none of the four parts had text.
        binding.textLongDescr.setVisibility(info.length() == 0 ? View.GONE : View.VISIBLE);

        binding.widgetPhotos.set(good);

        Client client = null;
        if (!TextUtils.isEmpty(clientId)) {
            client = Client.Companion.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, clientId);
        }
        String form = intent.getStringExtra("Form");
        try {
            // A missing form is loaded as empty; if loading fails the error is logged and shown,
            // but the screen stays open and the answers are still loaded.
            binding.anketaMain.loadForm(form == null ? "" : form, client);
        } catch (Exception e) {
            Log.logError(e);
            Log.alertError(this, e);
        }
        String answer = intent.getStringExtra("FormAnswer");
        // The answers are loaded after the form is built; a missing extra is treated as no
        // answers.
        binding.anketaMain.load(answer == null ? "" : answer);
        binding.anketaMain.setEnabled(editable);

        // Cancel stays enabled in read-only mode, so the screen can always be left.
        binding.buttonOK.setEnabled(editable);
        binding.buttonClear.setEnabled(editable);
        binding.buttonOK.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("FormAnswer", binding.anketaMain.serialize());
            setResult(RESULT_OK, result);
            finish();
        });
        binding.buttonCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        // Clearing only reloads the widget with no answers; the caller sees the change only if OK
        // is pressed afterwards.
        binding.buttonClear.setOnClickListener(v -> binding.anketaMain.load(""));
    }

    /**
     * Adds "title: value" on its own line, skipping null or empty values; for example, plan "10"
     * after a description gives "…description\nPlan: 10".
     */
    private static void appendInfo(StringBuilder info, String title, String value) {
        if (TextUtils.isEmpty(value)) return;
        if (info.length() > 0) info.append('\n');
        info.append(title).append(": ").append(value);
    }
}
