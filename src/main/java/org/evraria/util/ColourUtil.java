package org.evraria.util;

import java.awt.Color;

public class ColourUtil {

	/**
	 * The inverted colour: 255 minus each of red, green and blue; alpha is kept.
	 */
	public static Color opposite(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	/**
	 * Blends every channel linearly: percent 0 gives from, 100 gives to.
	 */
	public static Color getGradientColor(Color from, Color to, int percent) {
		return new Color(
				from.getRed() + (to.getRed() - from.getRed()) * percent / 100,
				from.getGreen() + (to.getGreen() - from.getGreen()) * percent / 100,
				from.getBlue() + (to.getBlue() - from.getBlue()) * percent / 100,
				from.getAlpha() + (to.getAlpha() - from.getAlpha()) * percent / 100);
	}

	/**
	 * Lays top over base by top's alpha (source-over). An opaque top gives top, a top with alpha 0
	 * gives base, and any top over a fully transparent base gives top.
	 */
	public static Color addToColour(Color base, Color top) {
		int topAlpha = top.getAlpha();
		int baseAlpha = base.getAlpha() * (255 - topAlpha) / 255;
		int alpha = topAlpha + baseAlpha;
		if (alpha == 0) return top;

		return new Color(
				(top.getRed() * topAlpha + base.getRed() * baseAlpha) / alpha,
				(top.getGreen() * topAlpha + base.getGreen() * baseAlpha) / alpha,
				(top.getBlue() * topAlpha + base.getBlue() * baseAlpha) / alpha,
				alpha);
	}
}
