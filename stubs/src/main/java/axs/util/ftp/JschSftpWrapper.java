// Replacement for the maker's utility library: SFTP client on JSch.
package axs.util.ftp;

import java.io.File;

import org.apache.log4j.Logger;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class JschSftpWrapper implements IFtpClient
{
	private final Logger logger;
	private final String knownHosts;
	private final String keyFile;
	private final String keyPassword;
	private Session session;
	private ChannelSftp channel;

	/** Password authentication, host key not checked. */
	public JschSftpWrapper(Logger logger)
	{
		this(logger, null, null, null);
	}

	/**
	 * With knownHosts set the host key is checked against it; the key file, when it exists, is
	 * offered besides the password.
	 */
	public JschSftpWrapper(Logger logger, String knownHosts, String keyFile, String keyPassword)
	{
		this.logger = (logger != null) ? logger : Logger.getLogger(JschSftpWrapper.class);
		this.knownHosts = knownHosts;
		this.keyFile = keyFile;
		this.keyPassword = keyPassword;
	}

	public boolean connectAndLogin(String host, String user, String password, int port)
	{
		try {
			JSch jsch = new JSch();
			boolean strict = knownHosts != null && knownHosts.length() > 0;
			if (strict)
				jsch.setKnownHosts(knownHosts);
			if (keyFile != null && keyFile.length() > 0 && new File(keyFile).isFile())
				jsch.addIdentity(keyFile, (keyPassword != null && keyPassword.length() > 0) ? keyPassword : null);
			session = jsch.getSession(user, host, port > 0 ? port : 22);
			if (password != null && password.length() > 0)
				session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", strict ? "yes" : "no");
			session.connect();
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			return true;
		}
		catch (Exception e) {
			logger.error("SFTP connect to " + host + " failed: " + e);
			disconnect();
			return false;
		}
	}

	/** SFTP has no passive mode. */
	public void setPassiveMode(boolean passive)
	{
	}

	/** SFTP always transfers bytes as they are. */
	public boolean binary()
	{
		return channel != null;
	}

	public boolean changeWorkingDirectory(String dir)
	{
		try {
			if (dir != null && dir.length() > 0)
				channel.cd(dir);
			return true;
		}
		catch (Exception e) {
			logger.error("SFTP cd " + dir + " failed: " + e);
			return false;
		}
	}

	public boolean uploadFile(String localPath, String remoteName)
	{
		try {
			channel.put(localPath, remoteName);
			return true;
		}
		catch (Exception e) {
			logger.error("SFTP upload of " + localPath + " failed: " + e);
			return false;
		}
	}

	public void disconnect()
	{
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
		channel = null;
		session = null;
	}
}
