// Stand-in for the host server's (WSM) card format bean: one row of the card_format table.
package axs.wsm.beans;

public class CardFormatBean
{
	private String name;
	private String idSystemHr;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIdSystemHr() { return idSystemHr; }
	public void setIdSystemHr(String idSystemHr) { this.idSystemHr = idSystemHr; }
}
