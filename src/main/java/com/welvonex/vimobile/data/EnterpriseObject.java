/*
 * Holds the ID and name, set once in the constructor, that DataManager lookups match by ID and
 * SortEnterpriseObject orders by name.
 */
package com.welvonex.vimobile.data;

/**
 * An entity of the surveillance server with an ID and a display name.
 */
public class EnterpriseObject {
    private final int mID;

    private final String mName;

    public EnterpriseObject(int id, String name) {
        mID = id;
        mName = name;
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }
}
