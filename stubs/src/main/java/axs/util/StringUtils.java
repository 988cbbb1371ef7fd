// Replacement for the maker's utility library: string helpers.
package axs.util;

public class StringUtils
{
	public static boolean isEmptyString(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean isInStringIgnoreCase(String s, String part)
	{
		if (s == null || part == null)
			return false;
		return s.toLowerCase().indexOf(part.toLowerCase()) >= 0;
	}
}
