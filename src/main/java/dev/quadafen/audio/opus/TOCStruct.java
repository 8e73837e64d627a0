/*
 * Voice-activity and in-band FEC flags, which Reset zeroes along with all three VADFlags entries.
 */
package dev.quadafen.audio.opus;

class TOCStruct
{
	int VADFlag = 0;
	final int[] VADFlags = new int[3];
	int inbandFECFlag = 0;
	void Reset()
	{
		VADFlag = 0;
		Arrays.MemSet(VADFlags, 0, 3);
		inbandFECFlag = 0;
	}
}
