/*
 * Prints a throwable's stack trace to standard error, but only while the enabled flag is set.
 */
package jp.norrato.jigtwi.android.debug;

public final class AssertLog
{
	private static boolean enabled = false;
	
	public static void logException(Throwable e)
	{
		if (enabled)
		{
			e.printStackTrace();
		}
	}
}
