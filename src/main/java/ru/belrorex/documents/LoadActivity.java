package ru.belrorex.documents;

import android.view.View;

import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.belrorex.databinding.Load55Binding;

/**
 * The load of the van (layout load_55; menu "doc_load"): goods moved from a storage to the
 * van's storage, which is fixed. It is offered only with van selling and a default storage
 * (see MainFormController55); actions as for {@link MovementActivity}.
 */
public class LoadActivity extends MovementActivity {

    @Override
    protected boolean isEnabled() {
        return UserSettings.INSTANCE.isLoadEnabled(db);
    }

    @Override
    protected MovementDocument createDoc() {
        return new LoadDocument(new DrariLixContext(this, dbParams, db));
    }

    @Override
    protected View inflateContent() {
        return Load55Binding.inflate(getLayoutInflater()).getRoot();
    }

    @Override
    protected void lockVanStorage(View widgetStorageSource, View widgetStorageDestination) {
        widgetStorageDestination.setEnabled(false);
    }
}
