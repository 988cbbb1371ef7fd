// Replacement for the maker's utility library: file helpers.
package axs.util.file;

import java.io.File;

public class FileUtils
{
	public static boolean isDirectory(String path)
	{
		return path != null && new File(path).isDirectory();
	}
}
