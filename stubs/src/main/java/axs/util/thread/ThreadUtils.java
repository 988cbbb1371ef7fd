// Replacement for the maker's utility library: thread helpers.
package axs.util.thread;

public class ThreadUtils
{
	public static Thread newThread(Runnable r, String name)
	{
		return new Thread(r, name);
	}
}
