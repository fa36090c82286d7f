package ru.drarilix.multiversion.activity.base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import ru.drarilix.multiversion.DrariLixMaterialActivity;

/**
 * Базовый экран с кнопкой "назад" в панели приложения; логика экрана - в его
 * {@link BaseActivityPresenter}.
 */
public class BaseActivity extends DrariLixMaterialActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
