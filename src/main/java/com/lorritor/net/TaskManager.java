package com.lorritor.net;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the screens' running requests until a screen closes and lets go of them.
 */
public class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addTask(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }

    public synchronized void release() {
        tasks.clear();
    }
}
