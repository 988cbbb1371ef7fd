// Stand-in for the host server's (WSM) external user entity: the external_user table for criteria.
package axs.xatlas;

public class ExternalUser
{
	public static final String TABLE = "external_user";
}
