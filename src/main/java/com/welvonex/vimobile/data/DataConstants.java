/*
 * Holds the name given to the app's SQLite database.
 */
package com.welvonex.vimobile.data;

public class DataConstants {

    /**
     * Database name
     */
    public static final String DATABASE_NAME = "vimobile";
}
