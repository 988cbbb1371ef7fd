// Stand-in for the host server's (WSM) internal user entity: the internal_user table for criteria.
package axs.xatlas;

public class InternalUser
{
	public static final String TABLE = "internal_user";
}
