/*
 * Wraps a log4j Logger. debug, warn and info only forward to it, while error and fatal also append
 * the message to an error file. The file is opened lazily on the first such write, with the path
 * and append mode set by initLogger, so initLogger must come first. Before that call the path is
 * null, the open fails, and messages reach log4j only. atleastOneError records whether anything
 * reached the file; isAtleastOne reads it and setAtleastOne resets it.
 */
package axs.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class MyLogger 
{
	Logger realLogger;
	
	String filePath;
	
	String fileName;
	
	/**
	 * Decides whether an existing error file is extended or truncated; it only matters for the
	 * first open.
	 */
	boolean appendErrors = false;
	
	/**
	 * Stays null until the first error or fatal call opens the file; later writes reuse the same
	 * stream.
	 */
	PrintStream ps = null;
	
	private boolean atleastOneError = false;
	
	public void debug(Object message, Throwable e )	 
	{
		realLogger.debug(message, e);
	}

	public void debug(Object message )  
	{
		realLogger.debug(message); 
	}

	public void warn(Object message, Throwable e )  
	{
		realLogger.warn(message, e);
	}

	public void warn(Object message )  
	{
		realLogger.warn(message);   
	}

	public void info(Object message, Throwable e )  
	{
		realLogger.info(message, e);
	}

	public void info(Object message )  
	{
		realLogger.info(message);  
	}

	public void error(Object message, Throwable e )	
	{
		realLogger.error(message, e);
		writeOnFile(message, e, appendErrors);
	}

	public void error(Object message )	
	{
		realLogger.error(message);
		writeOnFile(message, appendErrors);
	}
	
	public void fatal(Object message, Throwable e )	 
	{
		realLogger.fatal(message, e);
		writeOnFile(message, e, appendErrors);
	}

	public void fatal(Object message )	 	
	{
		realLogger.fatal(message);
		writeOnFile(message, appendErrors);
	}

	
	public void initLogger(String filePath, String fileName, boolean appendErrors) 
	{
		this.filePath = filePath;
		this.fileName = fileName;
		this.appendErrors = appendErrors;
	}
	
	public MyLogger(String loggerName) 
	{  
    	realLogger = Logger.getLogger(loggerName); 
	}

	
	/**
	 * Opens the stream only once and writes a timestamped header line first. On failure it logs at
	 * debug level and returns false, so the caller skips the file; ps stays null and the next call
	 * tries again.
	 */
	private boolean init(boolean append)
	{
		if (ps == null)
		{
			try 
			{
				File file = new File(filePath); 
				String absolutePath = file.getAbsolutePath();
				// filePath is resolved against the working directory, then fileName is appended as
				// the last path element.
				String fullPath = absolutePath + File.separator + fileName;
				// With autoflush on, each "\r\n" written flushes the stream, so every error line
				// reaches the file at once.
				ps = new PrintStream(new FileOutputStream(fullPath, append), true);
		
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
				long now = System.currentTimeMillis();
				ps.print(sdf.format(new Timestamp(now)) + " Inizio Elaborazione ");
				ps.print("\r\n");
			}
			catch (Exception e)
			{
				realLogger.debug("Errore Creando l'errorLog File");
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}

	public void close() 
	{	
		if (ps != null)
			ps.close();
	}
	
	private void writeOnFile(Object message, boolean append)
	{
		if (init(append))
		{
			// Set only after the file opened, so an error that could not be written to the file
			// does not count.
			atleastOneError = true;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
			long now = System.currentTimeMillis();
			ps.print(sdf.format(new Timestamp(now)) + " " + message);
			ps.print("\r\n");
		}
	}
	
	private void writeOnFile(Object message, Object detail, boolean append)
	{
		if (init(append))
		{
			atleastOneError = true;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
			long now = System.currentTimeMillis();
			ps.print(sdf.format(new Timestamp(now)) + " " + message);
			ps.print("\r\n");
			// The detail is the throwable's string form on an indented second line; its stack
			// trace is not written to the file.
			ps.print("                    - " + detail);
			ps.print("\r\n");
		}
	}

	
	public boolean isAtleastOne()
	{
		return atleastOneError;
	}

	public void setAtleastOne(boolean atleastOne)
	{
		this.atleastOneError = atleastOne;
	}

}
