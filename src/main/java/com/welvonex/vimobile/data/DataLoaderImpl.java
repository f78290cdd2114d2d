/*
 * Opens a writable database through OpenHelper when constructed and serves connection reads and
 * writes through one ConnectionInfoDao. Save and delete run inside a transaction. An SQLException
 * rolls the transaction back and is reported as 0 or false instead of being thrown.
 */
package com.welvonex.vimobile.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataLoaderImpl implements DataLoader {
	
    /**
     * Version 2 is the highest step ConnectionInfoTable.onUpgrade handles.
     */
    public static final int DATABASE_VERSION = 2;

    private static final String TAG = "DataManagerImpl";

    private SQLiteDatabase mDatabase;
    
    private Context mContext;

    private ConnectionInfoDao mConnectionDao;

    public DataLoaderImpl(Context context) {
    	mContext = context;

        OpenHelper dbHelper = new OpenHelper(mContext);
        mDatabase = dbHelper.getWritableDatabase();
        
        mConnectionDao = new ConnectionInfoDao(mDatabase);
    }

    @Override
    public ConnectionInfo getConnection(int id) {
        return mConnectionDao.get(id);
    }

    @Override
    public int saveConnection(ConnectionInfo connection) {
        int id = connection.getID();
        try {
            mDatabase.beginTransaction();

            id = mConnectionDao.save(connection);

            mDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            // Without setTransactionSuccessful, endTransaction rolls back the work, so a 0 id
            // means nothing was written.
            id = 0;
            // Do nothing, return 0.
        } finally {
            mDatabase.endTransaction();
        }

        return id;
    }

    @Override
    public boolean deleteConnection(ConnectionInfo connection) {
        // A null connection, or one whose row is absent, still counts as success, since the
        // deleted-row count is not checked.
        boolean isSuccess = true;
        try {
            mDatabase.beginTransaction();
            if (connection != null) {
                mConnectionDao.delete(connection);
            }

            mDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            isSuccess = false;
            // Do nothing, return false.
        } finally {
            mDatabase.endTransaction();
        }

        return isSuccess;
    }

    @Override
    public ArrayList<ConnectionInfo> getConnections() {
        return mConnectionDao.getAll();
    }

    @Override
    public void close() {
        // Checking isOpen makes a second close a no-op.
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }
}
