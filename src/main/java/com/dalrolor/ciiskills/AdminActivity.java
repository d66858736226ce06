package com.dalrolor.ciiskills;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the assessor's screens. Subclasses handle their own buttons in onClick.
 */
public abstract class AdminActivity extends AppCompatActivity implements View.OnClickListener {
}
