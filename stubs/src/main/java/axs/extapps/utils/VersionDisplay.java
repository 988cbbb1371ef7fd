// Replacement for the maker's utility library: prints a program's version lines.
package axs.extapps.utils;

public class VersionDisplay
{
	public VersionDisplay(String[] args, String[] versionInfo)
	{
		if (versionInfo != null) {
			for (int i = 0; i < versionInfo.length; i++)
				System.out.println(versionInfo[i]);
		}
	}
}
