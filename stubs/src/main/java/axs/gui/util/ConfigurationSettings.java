// Replacement for the maker's settings base class: the settings of one configuration row, kept
// as the properties text of its contents.
package axs.gui.util;

import axs.wsm.beans.ConfigurationBean;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

public class ConfigurationSettings
{
	private final String tag;
	private final Properties contents = new Properties();

	public ConfigurationSettings(String tag)
	{
		this.tag = tag;
	}

	public String getTag()
	{
		return tag;
	}

	public Properties getContents()
	{
		return contents;
	}

	public void load(ConfigurationBean bean)
	{
		contents.clear();
		if (bean != null && bean.getContents() != null) {
			try {
				contents.load(new StringReader(bean.getContents()));
			}
			catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public void store(ConfigurationBean bean)
	{
		StringWriter w = new StringWriter();
		try {
			contents.store(w, null);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		bean.setContents(w.toString());
	}

	protected String get(String key, String def)
	{
		return contents.getProperty(key, def);
	}

	protected boolean getBool(String key, boolean def)
	{
		return Boolean.parseBoolean(contents.getProperty(key, String.valueOf(def)).trim());
	}

	protected int getInt(String key, int def)
	{
		try {
			return Integer.parseInt(contents.getProperty(key, String.valueOf(def)).trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}
}
