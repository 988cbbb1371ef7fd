/*
 * Holds one configuration property as plain strings (category, name, value, description and
 * log_update), with a getter and setter for each field; every field starts null and nothing is
 * checked.
 */
package axs.export;

public class PropertyBean
{
	
	private String category;
	private String name;
	private String value;
	private String description;
	private String log_update;
		
	
	public String getCategory()
	{
		return category;
	}

	public String getDescription() 
	{
		return description;
	}

	public String getLog_update() 
	{
		return log_update;
	}

	public String getName() 
	{
		return name;
	}

	public String getValue() 
	{
		return value;
	}

	public void setCategory(String string) 
	{
		category = string;
	}

	public void setDescription(String string) 
	{
		description = string;
	}

	public void setLog_update(String string) 
	{
		log_update = string;
	}

	public void setName(String string) 
	{
		name = string;
	}

	public void setValue(String string) 
	{
		value = string;
	}

}
