// Replacement for the maker's utility library: FTPS client (explicit AUTH TLS or implicit) on commons-net.
package axs.util.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class JakartaFtpsWrapper extends JakartaFtpWrapper
{
	private final boolean implicit;

	/** Any server certificate is accepted (servers use self-signed ones); data is protected (PROT P). */
	public JakartaFtpsWrapper(boolean implicit)
	{
		super(new FTPSClient(implicit));
		this.implicit = implicit;
		((FTPSClient) ftp).setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
	}

	protected int defaultPort()
	{
		return implicit ? FTPSClient.DEFAULT_FTPS_PORT : super.defaultPort();
	}

	protected boolean afterLogin() throws IOException
	{
		FTPSClient ftps = (FTPSClient) ftp;
		ftps.execPBSZ(0);
		ftps.execPROT("P");
		return true;
	}
}
