/*
 * Native entry points into the engine for the bottom-screen panel. The getters return the game
 * state as JSON and the map and icons as int arrays that start with a size header, and the setters
 * pass display options down to the engine.
 */
package com.fensaza.negatron;

/** The engine's bridge for the bottom-screen panel, in the "negatron" library. */
final class Companion {
    private Companion() {
    }

    /** The game's state as a JSON object (see CompanionView.parse). */
    static native String snapshot();

    /** Generation, width, height, then width*height ARGB pixels. */
    static native int[] map();

    /** Width, height, then width*height ARGB pixels. */
    static native int[] icon(int id);

    static native void setEnabled(boolean enabled);

    static native void setBillsUi(boolean bills);

    static native void setEnergyMeter(int meter);

    static native void setGadgetHologram(int hologram);
}
