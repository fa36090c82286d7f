package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that edits one connection of the register and hands its values back in the result
 * (extras of result()) when it is left by Back or Up; they survive a recreation too.
 */
public abstract class ConnectionSettingsActivity extends AppCompatActivity {

    protected abstract Intent result();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(result().getExtras());
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, result());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
