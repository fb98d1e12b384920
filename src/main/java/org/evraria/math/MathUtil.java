package org.evraria.math;

public class MathUtil {

	/**
	 * Clamps value into min..max, so bounds(300, 0, 255) gives 255 and bounds(-5, 0, 255) gives 0.
	 */
	public static int bounds(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
