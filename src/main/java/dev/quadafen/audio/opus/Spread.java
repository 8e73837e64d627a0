/*
 * Integer codes for four spreading levels, from none (0) up to aggressive (3).
 */
package dev.quadafen.audio.opus;

/// Shared spreading constants
class Spread
{
	public static final int SPREAD_NONE = 0;
	public static final int SPREAD_LIGHT = 1;
	public static final int SPREAD_NORMAL = 2;
	public static final int SPREAD_AGGRESSIVE = 3;
}
