/*
 * Base for the app's screens: after the platform onCreate it stores itself in the protected
 * context field for subclasses and applies StatusBarHelper's status bar mode.
 */
package com.lantetra.iRecord.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lantetra.iRecord.util.StatusBarHelper;

/**
 * The activity the screens extend: keeps itself as context and sets the status bar mode.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        StatusBarHelper.setStatusBarMode(this);
    }
}
