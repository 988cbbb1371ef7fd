// Replacement for the maker's utility library: FTP client on commons-net.
package axs.util.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class JakartaFtpWrapper implements IFtpClient
{
	protected final Logger logger = Logger.getLogger(getClass());
	protected final FTPClient ftp;

	public JakartaFtpWrapper()
	{
		this(new FTPClient());
	}

	protected JakartaFtpWrapper(FTPClient ftp)
	{
		this.ftp = ftp;
	}

	protected int defaultPort()
	{
		return FTP.DEFAULT_PORT;
	}

	public boolean connectAndLogin(String host, String user, String password, int port)
	{
		try {
			ftp.connect(host, port > 0 ? port : defaultPort());
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				logger.error("FTP server refused connection: " + ftp.getReplyString());
				ftp.disconnect();
				return false;
			}
			if (!ftp.login(user, password)) {
				logger.error("FTP login failed: " + ftp.getReplyString());
				ftp.disconnect();
				return false;
			}
			return afterLogin();
		}
		catch (IOException e) {
			logger.error("FTP connect to " + host + " failed: " + e);
			disconnect();
			return false;
		}
	}

	/** Hook for the secure variant; true when the session is ready. */
	protected boolean afterLogin() throws IOException
	{
		return true;
	}

	public void setPassiveMode(boolean passive)
	{
		if (passive)
			ftp.enterLocalPassiveMode();
		else
			ftp.enterLocalActiveMode();
	}

	public boolean binary()
	{
		try {
			return ftp.setFileType(FTP.BINARY_FILE_TYPE);
		}
		catch (IOException e) {
			logger.error("FTP binary failed: " + e);
			return false;
		}
	}

	public boolean changeWorkingDirectory(String dir)
	{
		try {
			return ftp.changeWorkingDirectory(dir);
		}
		catch (IOException e) {
			logger.error("FTP cd " + dir + " failed: " + e);
			return false;
		}
	}

	public boolean uploadFile(String localPath, String remoteName)
	{
		InputStream in = null;
		try {
			in = new FileInputStream(localPath);
			return ftp.storeFile(remoteName, in);
		}
		catch (IOException e) {
			logger.error("FTP upload of " + localPath + " failed: " + e);
			return false;
		}
		finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	}

	public void disconnect()
	{
		if (!ftp.isConnected())
			return;
		// No QUIT: disconnect may come from another thread (FtpManager's time limit) while a reply
		// is awaited, and QUIT would wait behind it; closing the socket ends both.
		try {
			ftp.disconnect();
		}
		catch (IOException e) {
			logger.debug("FTP disconnect: " + e);
		}
	}
}
