package com.landavia.awr;

/**
 * Reads the colour map: CIRAF zone n (1 to 85) is painted in pure red 3 * n, so red 3 is zone 1
 * and red 255 is zone 85.
 */
public class MapUtility {

	/**
	 * Returns the zone painted in this colour, or 0 for a colour that is no zone's.
	 */
	public static int getArea(int red, int green, int blue) {
		if (green != 0 || blue != 0 || red % 3 != 0)
			return 0;
		return red / 3;
	}
}
