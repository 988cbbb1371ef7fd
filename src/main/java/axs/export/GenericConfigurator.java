package axs.export;

import java.util.Properties;

/**
 * Configurazione generica: proprieta` chiave/valore con letture tipizzate.
 * Il caricamento dipende dalla sorgente (file o configurazione WSM).
 */
public abstract class GenericConfigurator extends Properties
{
	private static final long serialVersionUID = 1L;

	/** Carica la configurazione dalla sua sorgente. */
	public abstract boolean load();

	public boolean getBoolProperty(String key, boolean def)
	{
		String val = getProperty(key);
		if (val == null || val.trim().length() == 0)
			return def;
		return Boolean.valueOf(val.trim()).booleanValue();
	}

	public int getIntProperty(String key, int def)
	{
		try
		{
			return Integer.parseInt(getProperty(key, String.valueOf(def)).trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
}
