// Stand-in for the host server's (WSM) data-layer exception (unchecked: the callers open
// connections without declaring it).
package axs.wsm.data;

public class DataException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public DataException(String message)
	{
		super(message);
	}

	public DataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
