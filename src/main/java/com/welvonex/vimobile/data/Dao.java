package com.welvonex.vimobile.data;

import java.util.List;

/**
 * Persistence contract for objects keyed by an int ID.
 */
public interface Dao<T> {
    /**
     * Insert or update an object.
     *
     * @param object The object which will be saved to database.
     * @return If the object exists, then update it and return its ID, otherwise, insert it and
     *         return its ID.
     */
    public int save(T object);

    /**
     * Delete an object.
     *
     * @param object The object which will be deleted from database.
     * @return The number of deleted rows.
     */
    public int delete(T object);

    /**
     * Get an object by ID
     * @return Null, if the ID is not found.
     */
    public T get(int id);

    /**
     * Get all object from database.
     *
     * @return The list of object. An empty list will be returned, if no object found.
     */
    public List<T> getAll();
}
