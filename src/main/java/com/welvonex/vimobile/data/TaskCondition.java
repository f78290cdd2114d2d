/*
 * Holds one condition of a task: its own ID and name, its task and server, its type, whether it is
 * active, and three ints and two strings kept as given. Only isActive is readable here.
 */
package com.welvonex.vimobile.data;

/**
 * A condition of a server task. Its ID is the condition's ID.
 */
public class TaskCondition extends EnterpriseObject {
    private final int mTaskID;
    private final int mServerID;
    private final int mType;
    private final boolean mActive;
    private final int mInt1;
    private final int mInt2;
    private final int mInt3;
    private final String mStr1;
    private final String mStr2;

    public TaskCondition(int conditionID, int taskID, int serverID, String name, int type, Boolean active,
            int int1, int int2, int int3, String str1, String str2) {
        super(conditionID, name);
        mTaskID = taskID;
        mServerID = serverID;
        mType = type;
        // The Boolean argument is unboxed into a primitive here; a null value throws
        // NullPointerException.
        mActive = active;
        mInt1 = int1;
        mInt2 = int2;
        mInt3 = int3;
        mStr1 = str1;
        mStr2 = str2;
    }

    public boolean isActive() {
        return mActive;
    }
}
