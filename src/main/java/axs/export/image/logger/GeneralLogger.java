package axs.export.image.logger;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Interface principale per il loggin.
 */
public interface GeneralLogger
{
	/**
	 * Permette di inizializzare il logger in maniera statica.
	 * @param log il logger di riferimento.
	 * @param config la configurazione dell'applicativo.
	 * @return un boolean per dire la riuscita o meno dell'operazione.
	 */
	public boolean init(Logger log,Properties config);

	/**
	 * Permette  di pulire cicliucamente la directory di logging.
	 */
	public void clean();

	/**
	 * Permette di recuperare il file di logger di riferimento.
	 * @return stringa contenente il file di logging.
	 */
	public String getLogFileName();

	/**
	 * Permette di impostare un nuovo file di riferimento per il logging.
	 * @param logFileName nome del file di logging.
	 */
	public void setLogFileName(String logFileName);

	/**
	 * Permette di vedere se è stato riportato nella log un errore.
	 */
	public boolean isAtLeastOneError();
}
