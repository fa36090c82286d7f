package ru.belrorex.documents;

import android.view.View;

import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.belrorex.databinding.Unload55Binding;

/**
 * The unload of the van (layout unload_55; menu "doc_unload"): goods moved from the van's
 * storage, which is fixed, to a storage. It is offered only with van selling and a default storage
 * (see MainFormController55); actions as for {@link MovementActivity}.
 */
public class UnloadActivity extends MovementActivity {

    @Override
    protected boolean isEnabled() {
        return UserSettings.INSTANCE.isUnloadEnabled(db);
    }

    @Override
    protected MovementDocument createDoc() {
        return new UnloadDocument(new DrariLixContext(this, dbParams, db));
    }

    @Override
    protected View inflateContent() {
        return Unload55Binding.inflate(getLayoutInflater()).getRoot();
    }

    @Override
    protected void lockVanStorage(View widgetStorageSource, View widgetStorageDestination) {
        widgetStorageSource.setEnabled(false);
    }
}
