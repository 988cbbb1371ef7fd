// Stand-in for the host server's (WSM) configuration bean: one row of the configuration table.
package axs.wsm.beans;

public class ConfigurationBean
{
	private String name;
	private String tag;
	private String contents;

	public ConfigurationBean()
	{
	}

	public ConfigurationBean(String name, String tag, String contents)
	{
		this.name = name;
		this.tag = tag;
		this.contents = contents;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getContents()
	{
		return contents;
	}

	public void setContents(String contents)
	{
		this.contents = contents;
	}
}
