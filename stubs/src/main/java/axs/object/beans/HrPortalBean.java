// Stand-in for the host server's (WSM) HR-portal object: the connection settings of one hr_portal row.
package axs.object.beans;

import axs.utilities.proxy.AxsProxyAuthenticator;
import axs.utilities.proxy.AxsProxySelector;

import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

public class HrPortalBean
{
	/** bean type of the hrPortal settings (object change events, remote objects, audit) */
	public static final short TYPE = 255;

	protected int id;
	protected String name;
	protected int protocol;
	protected String hostName;
	protected int hostPort;
	protected String webAppName;
	protected String userName;
	protected String password;
	protected String environmentcode;
	protected String federateERMString;
	protected boolean proxyEnabled;
	protected String proxyName;
	protected int proxyPort;
	protected String proxyUserName;
	protected String proxyPwd;
	protected boolean sslPolicyIgnore;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public short getType() { return TYPE; }
	/** 1 is https, anything else http */
	public int getProtocol() { return protocol; }
	public void setProtocol(int protocol) { this.protocol = protocol; }
	public String getHostName() { return hostName; }
	public void setHostName(String hostName) { this.hostName = hostName; }
	public int getHostPort() { return hostPort; }
	public void setHostPort(int hostPort) { this.hostPort = hostPort; }
	public String getWebAppName() { return webAppName; }
	public void setWebAppName(String webAppName) { this.webAppName = webAppName; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getEnvironmentcode() { return environmentcode; }
	public void setEnvironmentcode(String environmentcode) { this.environmentcode = environmentcode; }
	public String getFederateERMString() { return federateERMString; }
	public void setFederateERMString(String federateERMString) { this.federateERMString = federateERMString; }
	public boolean isProxyEnabled() { return proxyEnabled; }
	public void setProxyEnabled(boolean proxyEnabled) { this.proxyEnabled = proxyEnabled; }
	public String getProxyName() { return proxyName; }
	public void setProxyName(String proxyName) { this.proxyName = proxyName; }
	public int getProxyPort() { return proxyPort; }
	public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
	public String getProxyUserName() { return proxyUserName; }
	public void setProxyUserName(String proxyUserName) { this.proxyUserName = proxyUserName; }
	public String getProxyPwd() { return proxyPwd; }
	public void setProxyPwd(String proxyPwd) { this.proxyPwd = proxyPwd; }
	public boolean isSslPolicyIgnore() { return sslPolicyIgnore; }
	public void setSslPolicyIgnore(boolean sslPolicyIgnore) { this.sslPolicyIgnore = sslPolicyIgnore; }

	/**
	 * Request timeouts (connect and read) in milliseconds, and the portal's user and password as
	 * HTTP authentication.
	 */
	public void configurationRequestContext(BindingProvider bp, int timeoutMSec)
	{
		Map<String, Object> ctx = bp.getRequestContext();
		ctx.put("com.sun.xml.ws.connect.timeout", timeoutMSec);
		ctx.put("com.sun.xml.ws.request.timeout", timeoutMSec);
		if (userName != null) {
			ctx.put(BindingProvider.USERNAME_PROPERTY, userName);
			ctx.put(BindingProvider.PASSWORD_PROPERTY, password);
		}
	}

	/** With the proxy enabled, calls to the target's host go through it. */
	public void configureProxy(String targetEndPoint, Logger logger)
	{
		if (!proxyEnabled) {
			if (logger != null)
				logger.debug("proxy configuration OFF");
			return;
		}
		try {
			List<URL> urls = new ArrayList<URL>();
			urls.add(new URL(targetEndPoint));
			ProxySelector.setDefault(new AxsProxySelector(proxyName, Integer.toString(proxyPort), urls));
			Authenticator.setDefault(new AxsProxyAuthenticator(proxyUserName, proxyPwd));
		}
		catch (Exception e) {
			if (logger != null)
				logger.error("Unable to configure the proxy", e);
		}
	}
}
