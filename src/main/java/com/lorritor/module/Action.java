package com.lorritor.module;

/**
 * One liveness action as it went: its type, whether it passed, and how long it took.
 */
public class Action {
    public int type;
    public boolean success;
    public long takes;

    public Action(int type, boolean success, long takes) {
        this.type = type;
        this.success = success;
        this.takes = takes;
    }
}
