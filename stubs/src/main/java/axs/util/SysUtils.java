// Replacement for the maker's utility library: system helpers.
package axs.util;

import java.io.File;

public class SysUtils
{
	/**
	 * Uses the platform separator; a path that is not an existing regular file gets a trailing
	 * separator, so a file name can be appended to it.
	 */
	public static String adjustPath(String path)
	{
		if (path == null)
			return null;
		String p = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		if (!new File(p).isFile() && !p.endsWith(File.separator))
			p += File.separator;
		return p;
	}
}
