package com.ti.et.utils.platformUtils;

/**
 * Tells the operating system from the os.name system property, read on each call.
 */
public final class PlatformManager
{
	private PlatformManager()
	{
	}

	/**
	 * @return true when running on Windows
	 */
	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * @return true when running on macOS
	 */
	public static boolean isMac()
	{
		return System.getProperty("os.name").startsWith("Mac");
	}
}
