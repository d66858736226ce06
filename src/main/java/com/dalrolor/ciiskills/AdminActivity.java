package com.dalrolor.ciiskills;

import android.view.View;

/**
 * Base of the assessor's screens. Subclasses handle their own buttons in onClick.
 */
public abstract class AdminActivity extends android.support.v7.a.e implements View.OnClickListener {
}
