/*
 * Defines the connection table: its create statement, a version-by-version upgrade, and the column
 * names the dao uses in its SQL.
 */
package com.welvonex.vimobile.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ConnectionInfoTable {
    /**
     * Table name
     */
    public static final String TABLE_NAME = "connection";

    /**
     * Create table
     *
     * @param database the SQLiteDatabase
     */
    public static void onCreate(SQLiteDatabase database) {

        // Column order here has no effect on reads, since the dao names its columns in each query.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(ConnectionColumns._ID).append(" INTEGER PRIMARY KEY, ")
                .append(ConnectionColumns.NAME).append(" TEXT, ")
                .append(ConnectionColumns.IP).append(" TEXT, ")
                .append(ConnectionColumns.DATA_PORT).append(" INTEGER, ")
                .append(ConnectionColumns.CMD_PORT).append(" INTEGER, ")
                .append(ConnectionColumns.WAN_IP).append(" TEXT, ")
                .append(ConnectionColumns.WAN_DATA_PORT).append(" INTEGER, ")
                .append(ConnectionColumns.WAN_CMD_PORT).append(" INTEGER, ")
                .append(ConnectionColumns.USER_NAME).append(" TEXT, ")
                .append(ConnectionColumns.PASSWORD).append(" TEXT")
                .append(");");

        database.execSQL(sql.toString());
    }

    /**
     * Upgrade table, applying each version step after currentVersion up to upgradeVersion.
     */
    public static void onUpgrade(SQLiteDatabase database, int currentVersion,
            int upgradeVersion) {
        // Going from 1 to 2 visits i = 2 once; equal versions skip the loop.
        for (int i = (currentVersion + 1); i <= upgradeVersion; i++) {
            switch (i) {
            case 2:
                try {
                    // Any failure, such as the column already existing in a table created by
                    // onCreate, is swallowed so the remaining steps still run.
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
                            + ConnectionColumns.NAME + " TEXT");
                } catch (Exception e) {
                    // Do nothing.
                }

            // Case 2 falls through to here, which only ends the switch.
            default:
                break;
            }
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns; USER_NAME maps to the column user.
     */
    public static class ConnectionColumns implements BaseColumns {
        public static final String NAME = "connection_name";

        public static final String IP = "ip";

        public static final String DATA_PORT = "data_port";

        public static final String CMD_PORT = "cmd_port";

        public static final String WAN_IP = "wan_ip";

        public static final String WAN_DATA_PORT = "wan_data_port";

        public static final String WAN_CMD_PORT = "wan_cmd_port";

        public static final String USER_NAME = "user";

        public static final String PASSWORD = "password";
    }
}
