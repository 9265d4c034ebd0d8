// Stand-in for the codec layer's per-call context: carries the key path for error messages.
package com.hypixel.hytale.codec;

import java.util.ArrayDeque;
import java.util.Deque;

public class ExtraInfo {
    private final Deque<String> keys = new ArrayDeque<>();

    public void pushKey(String key) {
        keys.addLast(key);
    }

    public void popKey() {
        keys.pollLast();
    }

    public String getKeyPath() {
        return String.join(".", keys);
    }
}
