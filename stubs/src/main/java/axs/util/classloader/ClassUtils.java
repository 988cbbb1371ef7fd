// Replacement for the maker's utility library: class path helpers.
package axs.util.classloader;

import java.net.URL;

public class ClassUtils
{
	/** The resource on the class path (context class loader first), or null when not found. */
	public static URL getResource(String name)
	{
		URL url = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
			url = cl.getResource(name);
		if (url == null)
			url = ClassUtils.class.getClassLoader().getResource(name);
		return url;
	}
}
