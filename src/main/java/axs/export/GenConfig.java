package axs.export;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Configurazione letta da un file di proprieta`, oppure riempita dal chiamante (putAll) quando
 * proviene dalla configurazione WSM: in quel caso load non ha nulla da leggere.
 */
public class GenConfig extends GenericConfigurator
{
	private static final long serialVersionUID = 1L;
	private String _fileName = null;

	public GenConfig()
	{
	}

	public GenConfig(String fileName)
	{
		_fileName = fileName;
	}

	public boolean load()
	{
		if (_fileName == null)
			return true;
		try
		{
			InputStream in = new FileInputStream(_fileName);
			try
			{
				load(in);
			}
			finally
			{
				in.close();
			}
			return true;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e.getMessage() + " [ " + _fileName + " ]", e);
		}
	}
}
