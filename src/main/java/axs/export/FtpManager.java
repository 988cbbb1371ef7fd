package axs.export;

import axs.util.SysUtils;
import axs.util.ftp.IFtpClient;

import java.io.File;

/**
 * Invia via FTP (FTPS, SFTP secondo il client passato) tutti i file della cartella di lavoro e
 * sposta ogni file inviato in ftp.storedir. Parametri: ftp.host, ftp.port, ftp.user,
 * ftp.password, ftp.passive, ftp.remotedir, ftp.storedir, ftp.timeout (secondi, solo per
 * secureExecuteFtp).
 */
public class FtpManager
{
	private final MyLogger _log;
	private final GenericConfigurator _Gconf;
	private final IFtpClient _ftpClient;

	public FtpManager(GenConfig cfg, MyLogger log, GenericConfigurator gConf, IFtpClient ftpClient)
	{
		_log = log;
		_Gconf = gConf;
		_ftpClient = ftpClient;
	}

	/**
	 * Stessi passi di ImageExporterLauncher.sendAllFiles: login, passive, binary, cambio
	 * cartella, upload. Ritorna false se un file non viene inviato.
	 */
	public boolean executeFtp(String dirFile)
	{
		String[] files = new File(dirFile).list();
		if (files == null)
		{
			_log.error("Bad workdir: \"" + dirFile + "\"");
			return false;
		}
		String storeDir = SysUtils.adjustPath(_Gconf.getProperty("ftp.storedir", "."));
		boolean result = true;
		try
		{
			if (!_ftpClient.connectAndLogin(_Gconf.getProperty("ftp.host", "localhost"), _Gconf.getProperty("ftp.user", ""),
					_Gconf.getProperty("ftp.password", ""), _Gconf.getIntProperty("ftp.port", 21)))
			{
				_log.error("Unable to connect to ftp server " + _Gconf.getProperty("ftp.host"));
				return false;
			}
			_ftpClient.setPassiveMode(_Gconf.getBoolProperty("ftp.passive", true));
			if (!_ftpClient.binary() || !_ftpClient.changeWorkingDirectory(_Gconf.getProperty("ftp.remotedir", ".")))
			{
				_log.error("Unable to set binary mode or remote directory " + _Gconf.getProperty("ftp.remotedir"));
				return false;
			}
			for (int i = 0; i < files.length; i++)
			{
				File file = new File(dirFile, files[i]);
				if (!file.isFile())
					continue;
				_log.info("Sending " + file.getPath());
				if (!_ftpClient.uploadFile(file.getPath(), file.getName()))
				{
					_log.error("Unable to upload " + file.getPath());
					result = false;
				}
				else if (!file.renameTo(new File(storeDir, file.getName())))
				{
					_log.warn("Unable to move " + file.getPath() + " in " + storeDir);
				}
			}
			return result;
		}
		catch (Exception e)
		{
			_log.error("Ftp error", e);
			return false;
		}
		finally
		{
			_ftpClient.disconnect();
		}
	}

	/**
	 * Come executeFtp, entro ftp.timeout secondi: oltre, disconnette e interrompe parentThread.
	 */
	public boolean secureExecuteFtp(final String dirFile, Thread parentThread)
	{
		final boolean[] result = { false };
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				result[0] = executeFtp(dirFile);
			}
		}, "FtpManager-" + dirFile);
		worker.start();
		try
		{
			worker.join(_Gconf.getIntProperty("ftp.timeout", 300) * 1000L);
		}
		catch (InterruptedException e)
		{
			_log.warn("Ftp wait interrupted");
		}
		if (worker.isAlive())
		{
			_log.error("Ftp transfer over time limit: disconnecting");
			_ftpClient.disconnect();
			parentThread.interrupt();
			return false;
		}
		return result[0];
	}
}
