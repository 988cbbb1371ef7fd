// Stand-in for the host server's (WSM) internal user bean: id and identifier of an internal_user row.
package axs.wsm.beans;

public class InternalUserBean
{
	private int id;
	private String identifier;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }
}
