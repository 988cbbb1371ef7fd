// Stand-in for the host server's (WSM) result of a photo push to the HR portal.
package axs.object.beans;

public class HRPhotoResult
{
	public static final int OK = 0;
	public static final int SERVICE_ERROR = 1;
	public static final int NO_USER = 2;
	public static final int NO_IMAGE = 3;
	public static final int HR_ERROR = 4;

	private final int code;
	private final String message;

	public HRPhotoResult(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "HRPhotoResult[code=" + code + ", " + message + "]";
	}
}
