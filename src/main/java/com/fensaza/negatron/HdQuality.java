package com.fensaza.negatron;

/** HD pack quality presets: 0 low, 1 balanced, 2 high. */
final class HdQuality {

	private HdQuality() { }

	/**
	 * Clamps out-of-range values: -5 gives 0 (low), 7 gives 2 (high).
	 */
	static int valid(int quality) {
		return Math.max(0, Math.min(2, quality));
	}

	/** Name of the preset. */
	static String name(int quality) {
		// Every table below is indexed by the clamped preset.
		return new String[] { "LOW", "BALANCED", "HIGH" }[valid(quality)];
	}

	/** Texture cache size, in megabytes. */
	static int textureMb(int quality) {
		return new int[] { 256, 512, 1024 }[valid(quality)];
	}

	/** Decode budget, in megabytes. */
	static int decodeMb(int quality) {
		return new int[] { 96, 192, 256 }[valid(quality)];
	}

	/** Scale factor of the preset. */
	static int scale(int quality) {
		return new int[] { 2, 4, 8 }[valid(quality)];
	}
}
