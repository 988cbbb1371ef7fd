package axs.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Comprime un file in un archivio zip con una sola voce, che porta il nome del file sorgente.
 */
public class FileZipper
{
	private final String _source;
	private final String _dest;

	public FileZipper(String source, String dest)
	{
		_source = source;
		_dest = dest;
	}

	/**
	 * @param level livello di compressione (0-9)
	 * @param deleteSource true per cancellare il sorgente dopo la compressione
	 */
	public boolean zipFile(int level, boolean deleteSource) throws IOException
	{
		File src = new File(_source);
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(_dest));
		try
		{
			zout.setLevel(level);
			zout.putNextEntry(new ZipEntry(src.getName()));
			InputStream in = new FileInputStream(src);
			try
			{
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1)
					zout.write(buf, 0, len);
			}
			finally
			{
				in.close();
			}
			zout.closeEntry();
		}
		finally
		{
			zout.close();
		}
		if (deleteSource)
			src.delete();
		return true;
	}
}
