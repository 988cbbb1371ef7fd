// Replacement for the maker's settings: the host's mail server (configuration row EMAIL_SERVER_SETTINGS).
package axs.gui.util;

/**
 * Keys: protocol (smtp, or smtps for SSL), host, port, user, password, from.
 */
public class MailServerSettings extends ConfigurationSettings
{
	public static final String EMAIL_SERVER_SETTINGS_NAME = "EMAIL_SERVER_SETTINGS";

	public MailServerSettings()
	{
		super(EMAIL_SERVER_SETTINGS_NAME);
	}

	public String getSendProtocol()
	{
		return get("protocol", "smtp");
	}

	public String getSendHost()
	{
		return get("host", "localhost");
	}

	public int getSendPort()
	{
		return getInt("port", 25);
	}

	public String getUserName()
	{
		return get("user", "");
	}

	public String getPassword()
	{
		return get("password", "");
	}

	public String getSender()
	{
		return get("from", "export@localhost");
	}
}
