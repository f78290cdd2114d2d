/*
 * Keeps the entity lists it is given and answers lookups on them. Lookups by ID walk a list
 * through find and return the first match, so duplicate IDs resolve to the earliest entry and no
 * match gives null. The list getters hand out the stored lists themselves, so a change made
 * through one is seen by every later lookup.
 */
package com.welvonex.vimobile.data;

import java.util.ArrayList;

/**
 * Holds the entities loaded from all servers and finds them by ID. The lists are kept as given,
 * so list positions are the positions the directory lists show.
 */
public class DataManager {
    private final ArrayList<Server> mServers;
    private final ArrayList<Camera> mCameras;
    private final ArrayList<Layout> mLayouts;
    private final ArrayList<FacilityMap> mMaps;
    private final ArrayList<FacilityMapItem> mMapItems;
    private final ArrayList<Door> mDoors;
    private final ArrayList<TaskCondition> mTasks;

    public DataManager(ArrayList<Server> servers, ArrayList<Camera> cameras, ArrayList<Layout> layouts,
            ArrayList<FacilityMap> maps, ArrayList<FacilityMapItem> mapItems, ArrayList<Door> doors,
            ArrayList<TaskCondition> tasks) {
        mServers = servers;
        mCameras = cameras;
        mLayouts = layouts;
        mMaps = maps;
        mMapItems = mapItems;
        mDoors = doors;
        mTasks = tasks;
    }

    /**
     * Returns the first entity with the given ID, or null when there is none.
     */
    private static <T extends EnterpriseObject> T find(ArrayList<T> list, int id) {
        // A linear scan, so each lookup costs one pass over the list; an empty list gives null.
        for (T item : list) {
            if (item.getID() == id)
                return item;
        }
        return null;
    }

    public Server getServer(int id) {
        return find(mServers, id);
    }

    public Camera getCamera(int id) {
        return find(mCameras, id);
    }

    public Layout getLayout(int id) {
        return find(mLayouts, id);
    }

    public FacilityMap getMap(int id) {
        return find(mMaps, id);
    }

    public Door getDoor(int id) {
        return find(mDoors, id);
    }

    public Door getDoorByName(String name) {
        for (Door door : mDoors) {
            // A door with no name never matches, and names must match exactly, case included, as
            // with the door name that map items of link type 3 carry.
            if (door.getName() != null && door.getName().equals(name))
                return door;
        }
        return null;
    }

    /**
     * The items of one map, in list order; empty when the map has none.
     */
    public ArrayList<FacilityMapItem> getMapItems(int mapID) {
        // A new list is built on each call, so a caller may change it without touching mMapItems;
        // items keep their order from mMapItems.
        ArrayList<FacilityMapItem> items = new ArrayList<FacilityMapItem>();
        for (FacilityMapItem item : mMapItems) {
            if (item.getMapID() == mapID)
                items.add(item);
        }
        return items;
    }

    public ArrayList<Server> getServers() {
        return mServers;
    }

    public ArrayList<Camera> getCameras() {
        return mCameras;
    }

    public ArrayList<Layout> getLayouts() {
        return mLayouts;
    }

    public ArrayList<FacilityMap> getMaps() {
        return mMaps;
    }

    public ArrayList<Door> getDoors() {
        return mDoors;
    }

    public ArrayList<TaskCondition> getTasks() {
        return mTasks;
    }
}
