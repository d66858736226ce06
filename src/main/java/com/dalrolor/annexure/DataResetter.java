package com.dalrolor.annexure;

import android.content.Context;

import com.dalrolor.database.DatabaseHelper;

/**
 * Puts the session state back to where a new import starts from: an empty response document
 * (one candidates and one annexures element), no response file name and no session folder (text
 * "null"), so the next writer names a new file and folder instead of overwriting the previous
 * session's.
 */
public class DataResetter {

    private final DatabaseHelper database;

    public DataResetter(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public void reset() {
        database.setResponse(DatabaseHelper.EMPTY_RESPONSE);
        database.setResponseFileName("null");
        database.setFolderName("null");
    }
}
