package com.dalrolor.ciiskills;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the assessor's screens: the action bar's home button goes back to the screen before.
 * Subclasses handle their own buttons in onClick.
 */
public abstract class AdminActivity extends android.support.v7.a.e implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        h().a(true);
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
