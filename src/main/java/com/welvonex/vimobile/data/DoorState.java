/*
 * Holds three door flags as ints; the one-argument constructor copies its value into all three, so
 * DoorState(-1) is unknown in every respect.
 */
package com.welvonex.vimobile.data;

/**
 * The state of a door: open, locked and alarmed, each 0 or 1. A state of -1 means unknown.
 */
public class DoorState {
    private final int mDoorOpen;
    private final int mDoorLocked;
    private final int mDoorAlarmed;

    public DoorState(int state) {
        this(state, state, state);
    }

    public DoorState(int doorOpen, int doorLocked, int doorAlarmed) {
        mDoorOpen = doorOpen;
        mDoorLocked = doorLocked;
        mDoorAlarmed = doorAlarmed;
    }
}
