// Replacement for the maker's utility library: a duration in milliseconds.
package axs.util.time;

public class TimeDelta
{
	private final long millis;

	public TimeDelta(long millis)
	{
		this.millis = millis;
	}

	/** As h:mm:ss.SSS */
	public String toString()
	{
		long ms = Math.abs(millis);
		return String.format("%s%d:%02d:%02d.%03d", millis < 0 ? "-" : "", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
	}
}
