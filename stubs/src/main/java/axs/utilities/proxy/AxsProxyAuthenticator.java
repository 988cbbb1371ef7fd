// Replacement for the maker's utility library: answers proxy authentication requests.
package axs.utilities.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class AxsProxyAuthenticator extends Authenticator
{
	private final String user;
	private final String password;

	public AxsProxyAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		if (getRequestorType() != RequestorType.PROXY || user == null)
			return null;
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
