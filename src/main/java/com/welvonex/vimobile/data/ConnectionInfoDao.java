/*
 * Stores ConnectionInfo objects as rows of the connection table. save chooses between a
 * precompiled insert and a ContentValues update by checking whether the id already has a row. get
 * and getAll query the same ten columns in a fixed order, and buildConnectionFromCursor reads them
 * back by position. The dao uses the database it is given and does not open, close or begin
 * transactions on it; DataLoaderImpl wraps save and delete in transactions.
 */
package com.welvonex.vimobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.welvonex.vimobile.data.ConnectionInfoTable.ConnectionColumns;

import java.util.ArrayList;

public class ConnectionInfoDao implements Dao<ConnectionInfo> {
    private SQLiteDatabase mDatabase;

    private static final String COMMA = ", ";

    /**
     * Compiled once in the constructor and reused by every insert, so its bindings are cleared
     * before each use.
     */
    private SQLiteStatement mInsertStatement;

    /**
     * The nine placeholders are bound by position in insert, so their order here must match bind
     * indexes 1 to 9.
     */
    private static final String INSERT = "insert into "
            + ConnectionInfoTable.TABLE_NAME + " ("
            + ConnectionColumns.NAME + COMMA + ConnectionColumns.IP + COMMA
            + ConnectionColumns.DATA_PORT + COMMA + ConnectionColumns.CMD_PORT
            + COMMA + ConnectionColumns.WAN_IP + COMMA
            + ConnectionColumns.WAN_DATA_PORT + COMMA
            + ConnectionColumns.WAN_CMD_PORT + COMMA
            + ConnectionColumns.USER_NAME + COMMA + ConnectionColumns.PASSWORD
            + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public ConnectionInfoDao(SQLiteDatabase database) {
        mDatabase = database;

        mInsertStatement = mDatabase.compileStatement(INSERT);
    }

    @Override
    public int save(ConnectionInfo connection) {
        // An update happens only for a positive id whose row exists. An id of 0, a negative id, or
        // a positive id with no row is inserted as a new row and gets a fresh id. On update the
        // original id is returned and the count of changed rows is dropped.
        int id = connection.getID();
        int newId = id;
        if (id > 0 && get(id) != null) {
            update(connection);
        } else {
            newId = insert(connection);
        }

        return newId;
    }

    private int insert(ConnectionInfo connection) {
        int id = 0;

        // bindString rejects null, so name, addresses and credentials must be non-null here,
        // whereas update stores a null as SQL NULL.
        mInsertStatement.clearBindings();
        mInsertStatement.bindString(1, connection.getName());
        mInsertStatement.bindString(2, connection.getAddress());
        mInsertStatement.bindLong(3, connection.getDataPort());
        mInsertStatement.bindLong(4, connection.getCommandPort());
        mInsertStatement.bindString(5, connection.getWanAddress());
        mInsertStatement.bindLong(6, connection.getWanDataPort());
        mInsertStatement.bindLong(7, connection.getWanCommandPort());
        mInsertStatement.bindString(8, connection.getUserName());
        mInsertStatement.bindString(9, connection.getPassword());

        // executeInsert returns the new row id, or -1 when the insert fails; with _id declared
        // INTEGER PRIMARY KEY, that row id is the _id value.
        id = (int) mInsertStatement.executeInsert();
        return id;
    }

    private int update(ConnectionInfo connection) {
        ContentValues values = new ContentValues();
        values.put(ConnectionColumns.NAME, connection.getName());
        values.put(ConnectionColumns.IP, connection.getAddress());
        values.put(ConnectionColumns.DATA_PORT, connection.getDataPort());
        values.put(ConnectionColumns.CMD_PORT, connection.getCommandPort());
        values.put(ConnectionColumns.WAN_IP, connection.getWanAddress());
        values.put(ConnectionColumns.WAN_DATA_PORT, connection.getWanDataPort());
        values.put(ConnectionColumns.WAN_CMD_PORT, connection.getWanCommandPort());
        values.put(ConnectionColumns.USER_NAME, connection.getUserName());
        values.put(ConnectionColumns.PASSWORD, connection.getPassword());

        // Matches on the object's id and returns the number of rows changed, which is 0 when no
        // row has that id.
        return mDatabase.update(ConnectionInfoTable.TABLE_NAME, values,
                BaseColumns._ID + " = ?", new String[] {
                    String.valueOf(connection.getID())
                });
    }

    @Override
    public int delete(ConnectionInfo connection) {
        int id = connection.getID();
        int result = 0;
        // Ids of 0 or less skip the database and return 0.
        if (id > 0) {
            // Delete connection
            result = mDatabase.delete(ConnectionInfoTable.TABLE_NAME,
                    BaseColumns._ID + " = ?", new String[] {
                        String.valueOf(id)
                    });
        }

        return result;
    }

    @Override
    public ConnectionInfo get(int id) {
        ConnectionInfo connection = null;

        // Column order here fixes the indexes buildConnectionFromCursor reads: _id at 0, password
        // at 9.
        final String[] FULL_COLUMN_LIST = new String[] {
                BaseColumns._ID, ConnectionColumns.NAME, ConnectionColumns.IP, ConnectionColumns.DATA_PORT,
                ConnectionColumns.CMD_PORT, ConnectionColumns.WAN_IP, ConnectionColumns.WAN_DATA_PORT,
                ConnectionColumns.WAN_CMD_PORT, ConnectionColumns.USER_NAME, ConnectionColumns.PASSWORD
        };

        final String WHERE_ID_IS = BaseColumns._ID + " = ?";

        final String LIMIT_1 = "1";

        String[] selectionArgs = new String[] {
            Integer.toString(id)
        };

        Cursor cursor = mDatabase.query(true,
                ConnectionInfoTable.TABLE_NAME,
                FULL_COLUMN_LIST,
                WHERE_ID_IS,
                selectionArgs, // selection args
                null, // group by
                null, // having
                null, // order by
                LIMIT_1);

        // When no row matches, connection stays null, which is what save relies on to choose
        // insert.
        if (cursor.moveToFirst()) {
            connection = buildConnectionFromCursor(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return connection;
    }

    @Override
    public ArrayList<ConnectionInfo> getAll() {
        ArrayList<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();

        final String[] FULL_COLUMN_LIST = new String[] {
                BaseColumns._ID, ConnectionColumns.NAME, ConnectionColumns.IP, ConnectionColumns.DATA_PORT,
                ConnectionColumns.CMD_PORT, ConnectionColumns.WAN_IP, ConnectionColumns.WAN_DATA_PORT,
                ConnectionColumns.WAN_CMD_PORT, ConnectionColumns.USER_NAME, ConnectionColumns.PASSWORD
        };
        // Rows come back in ascending _id order; an empty table yields an empty list, not null.
        final String ORDER_BY_ID = BaseColumns._ID;

        Cursor cursor = mDatabase.query(true,
                ConnectionInfoTable.TABLE_NAME,
                FULL_COLUMN_LIST,
                null,
                null,
                null,
                null,
                ORDER_BY_ID,
                null);

        if (cursor.moveToFirst()) {
            do {
                ConnectionInfo connection = buildConnectionFromCursor(cursor);
                if (connection != null) {
                    connections.add(connection);
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return connections;
    }

    /**
     * Reads the cursor's current row by position, so it depends on the column order of the queries
     * above. A NULL text column comes back as null and a NULL integer column as 0.
     */
    private ConnectionInfo buildConnectionFromCursor(Cursor cursor) {
        ConnectionInfo connection = null;
        if (cursor != null) {
            int colIndex = 0;
            int id = (int) cursor.getLong(colIndex++);
            String name = cursor.getString(colIndex++);
            String ip = cursor.getString(colIndex++);
            int port = cursor.getInt(colIndex++);
            int cmd_port = cursor.getInt(colIndex++);
            String wan_ip = cursor.getString(colIndex++);
            int wan_port = cursor.getInt(colIndex++);
            int wan_cmd = cursor.getInt(colIndex++);
            String userName = cursor.getString(colIndex++);
            String password = cursor.getString(colIndex);

            connection = new ConnectionInfo(id, name, ip, port, cmd_port,
                    wan_ip, wan_port, wan_cmd, userName, password);
        }

        return connection;
    }
}
