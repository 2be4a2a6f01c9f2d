package org.fmod;

import android.content.Context;

/**
 * Stand-in for the Java side of the FMOD audio engine, which is not served: the app only starts and
 * closes it, and the native engine does the rest.
 */
public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
