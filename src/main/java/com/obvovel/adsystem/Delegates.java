package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of listeners. ForEach calls each on a copy, so a listener may add or remove listeners
 * while it is called. AddThreadSafe may be called from any thread; Add only from the thread that
 * calls ForEach.
 */
public class Delegates<T> {
    public interface Action<T> {
        void perform(@NonNull T listener);
    }

    @NonNull
    private final List<T> listeners = new ArrayList<>();

    public void Add(@Nullable T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void AddThreadSafe(@Nullable T listener) {
        synchronized (listeners) {
            Add(listener);
        }
    }

    public void Remove(@Nullable T listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void ForEach(@NonNull Action<T> action) {
        List<T> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (T listener : copy) {
            action.perform(listener);
        }
    }
}
