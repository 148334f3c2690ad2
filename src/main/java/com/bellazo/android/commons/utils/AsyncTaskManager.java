/*
 * Keeps at most one SimpleAsyncTask per concrete class, keyed by getClass(), so a new task
 * replaces an older one of the same class; remove and clear also null each task's listener.
 */
package com.bellazo.android.commons.utils;

import java.util.HashMap;
import java.util.Map;

public class AsyncTaskManager {
    private HashMap<Class<?>, SimpleAsyncTask> tasks = new HashMap<Class<?>, SimpleAsyncTask>();

    public SimpleAsyncTask add(SimpleAsyncTask task) {
        // Returns the replaced task of the same class, or null if there was none.
        return tasks.put(task.getClass(), task);
    }

    public void addAndRun(SimpleAsyncTask task) {
        add(task);
        task.run();
    }

    public boolean hasTask(Class<?> clazz) {
        return tasks.containsKey(clazz);
    }

    public boolean isCurrent(SimpleAsyncTask task) {
        SimpleAsyncTask t = tasks.get(task.getClass());
        // Identity check: true only if this exact instance is the registered one.
        return t == null ? false : t == task;
    }

    public SimpleAsyncTask remove(SimpleAsyncTask task) {
        tasks.remove(task.getClass());
        if (task != null) {
            task.setSimpleAsyncTaskListener(null);
        }
        return task;
    }

    public void clear() {
        for (Map.Entry<Class<?>, SimpleAsyncTask> e : tasks.entrySet()) {
            e.getValue().setSimpleAsyncTaskListener(null);
        }
        tasks.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> clazz) {
        return (T) tasks.get(clazz);
    }
}
