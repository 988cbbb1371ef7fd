package axs.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Estrae la voce di un archivio zip (quello prodotto da FileZipper) in una cartella.
 */
public class FileUnzipper
{
	private final String _fileName;
	private final Logger _log;
	private String _outFileName = null;

	public FileUnzipper(String fileName, Logger log)
	{
		_fileName = fileName;
		_log = log;
	}

	/**
	 * @param destDir cartella di destinazione
	 * @param deleteSource true per cancellare l'archivio dopo l'estrazione
	 * @return true se almeno una voce e` stata estratta
	 */
	public boolean unzipFile(String destDir, boolean deleteSource)
	{
		boolean done = false;
		try
		{
			File baseDir = new File(destDir).getCanonicalFile();
			ZipInputStream zin = new ZipInputStream(new FileInputStream(_fileName));
			try
			{
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null)
				{
					if (entry.isDirectory())
						continue;
					File out = new File(baseDir, new File(entry.getName()).getName());
					OutputStream os = new FileOutputStream(out);
					try
					{
						byte[] buf = new byte[4096];
						int len;
						while ((len = zin.read(buf)) != -1)
							os.write(buf, 0, len);
					}
					finally
					{
						os.close();
					}
					_outFileName = out.getAbsolutePath();
					_log.debug("Estratto " + _outFileName);
					done = true;
				}
			}
			finally
			{
				zin.close();
			}
		}
		catch (Exception e)
		{
			_log.error("Impossibile estrarre " + _fileName, e);
			return false;
		}
		if (done && deleteSource)
			new File(_fileName).delete();
		return done;
	}

	public String getOutfileName()
	{
		return _outFileName;
	}
}
