/*
 * Opens DataConstants.DATABASE_NAME at DataLoaderImpl.DATABASE_VERSION. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the stored version is older, and both hand the
 * work to ConnectionInfoTable.
 */
package com.welvonex.vimobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, creating or upgrading the connection table as needed.
 */
public class OpenHelper extends SQLiteOpenHelper {
    public OpenHelper(Context context) {
        super(context, DataConstants.DATABASE_NAME, null, DataLoaderImpl.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ConnectionInfoTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ConnectionInfoTable.onUpgrade(db, oldVersion, newVersion);
    }
}
