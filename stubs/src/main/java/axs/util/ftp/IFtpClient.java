// Replacement for the maker's utility library: one file-transfer session (FTP, FTPS or SFTP).
package axs.util.ftp;

/**
 * Call order: connectAndLogin, setPassiveMode, binary, changeWorkingDirectory, uploadFile...,
 * disconnect. No method throws: failures are logged and reported as false.
 */
public interface IFtpClient
{
	/** port 0 or less: the protocol's default port */
	boolean connectAndLogin(String host, String user, String password, int port);

	void setPassiveMode(boolean passive);

	boolean binary();

	boolean changeWorkingDirectory(String dir);

	/** Uploads the local file localPath as remoteName in the current remote directory. */
	boolean uploadFile(String localPath, String remoteName);

	void disconnect();
}
