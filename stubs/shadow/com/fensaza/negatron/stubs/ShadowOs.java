/*
 * Keeps variables in a map; the real Os sets the process environment that native code reads.
 */
package com.fensaza.negatron.stubs;

import android.system.Os;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the process environment under Robolectric, whose Os.setenv keeps nothing: the
 * variables live in a map. Registered for every run in robolectric.properties.
 */
@Implements(Os.class)
public class ShadowOs {
    private static final Map<String, String> ENV = new HashMap<>();

    @Implementation
    protected static String getenv(String name) {
        return ENV.get(name);
    }

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !ENV.containsKey(name)) ENV.put(name, value);
    }

    @Implementation
    protected static void unsetenv(String name) {
        ENV.remove(name);
    }
}
