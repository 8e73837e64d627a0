package dev.quadafen.client;

import net.minecraft.SharedConstants;

public final class DataVersion
{
	private DataVersion() {}

	/// Data version to use; a positive `quadafen.dataVersion` system property overrides the real one.
	public static int current()
	{
		String o = System.getProperty("quadafen.dataVersion");
		// Surrounding spaces are trimmed. Non-numeric, zero or negative values are ignored, and
		// the real version is used instead.
		if (o != null && !o.isBlank()) try
		{
			int v = Integer.parseInt(o.trim());
			if (v > 0) return v;
		}
		catch (NumberFormatException ignored) {}
		return real();
	}

	/// The running build's own data version, with no override.
	public static int real()
	{
		return SharedConstants.getCurrentVersion().getDataVersion().getVersion();
	}

	/// Name of the running game version
	public static String mcName()
	{
		return SharedConstants.getCurrentVersion().getName();
	}
}
