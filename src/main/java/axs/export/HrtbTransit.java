/*
 * Wraps one transit row read from a JDBC ResultSet: the constructor copies the id, direction,
 * reason, user, event time and site columns and marks the object invalid if any read fails.
 * Callers check isValidTransaction before using the values, and flag the object through setUpdated
 * and setReason. The static helpers work on a raw row instead: they parse the event_timestamp
 * column with a caller-supplied pattern to spot batch transits or to shift the time by some
 * seconds. getColumnIndex finds where the ANTIME column sits in a list of column names.
 */
package axs.export;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class HrtbTransit
{
	private int id;
	private int axsDb_user_id;
	private boolean entry;
	private String reason = "";
	/**
	 * Starts true and is cleared only by the constructor's catch block; init never changes it.
	 */
	private boolean validTransaction = true;
	private String identifier;
	private String sitename;
	private int siteid;
	private String event_TimeStamp;
	private Timestamp eventTimeStamp;
	/**
	 * Only setUpdated changes this flag.
	 */
	private boolean updated = false;

	private Logger _log = Logger.getLogger("axs.export.Export");

	public HrtbTransit(ResultSet rs)
	{
		try
		{
			id = rs.getInt("id");
			// Only the value 1 counts as an entry; any other value, including the 0 that getInt
			// returns for SQL NULL, is an exit.
			int entryInt = rs.getInt("FLTOWARDS");
			if (entryInt == 1)
				entry = true;
			else
				entry = false;
			reason = rs.getString("ANJUSTIF");
			axsDb_user_id = rs.getInt("axsdb_userid");

			event_TimeStamp = rs.getString("event_timestamp");
			siteid = rs.getInt("siteid");
			sitename = rs.getString("sitename");
		}
		catch (Exception e)
		{
			// Columns read before the failing one keep their values, so an invalid object can
			// still be partly filled.
			_log.error("Transito non valido.", e);
			validTransaction = false;
		}
	}

	public String toString()
	{
		return "TRANSACTION id= " + id + "; user_id= " + axsDb_user_id + "; entry= " + entry + "; event_TimeStamp= "
				+ event_TimeStamp + "; siteid= " + siteid + "; sitename= " + sitename + ".";
	}

	/**
	 * Re-reads only id, direction and reason; user, timestamp, site and the validity flag keep
	 * their earlier values, and failure is reported only through the return value.
	 */
	public boolean init(ResultSet rs)
	{
		try
		{
			id = rs.getInt("id");
			int entryInt = rs.getInt("FLTOWARDS");
			if (entryInt == 1)
				entry = true;
			else
				entry = false;
			reason = rs.getString("ANJUSTIF");
		}
		catch (Exception e)
		{
			_log.error("Transito non valido.", e);
			return false;
		}

		return true;
	}

	public int getId()
	{
		return id;
	}

	public boolean isEntry()
	{
		return entry;
	}

	public String getReason()
	{
		return reason;
	}

	public boolean isValidTransaction()
	{
		return validTransaction;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public int getAxsDb_user_id()
	{
		return axsDb_user_id;
	}

	public String getEvent_TimeStamp()
	{
		return event_TimeStamp;
	}

	public String getSitename()
	{
		return sitename;
	}

	public int getSiteid()
	{
		return siteid;
	}

	public boolean isUpdated()
	{
		return updated;
	}

	public void setUpdated(boolean updated)
	{
		this.updated = updated;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	/**
	 * True only when the parsed time's seconds are 0 and its milliseconds are at most maxMillis:
	 * with maxMillis 50, 08:30:00.040 is a batch transit and 08:30:01.000 is not. A parse or
	 * column error is logged and gives false.
	 */
	public static boolean isBatchTransit(ResultSet rs, String eventTimeStampPattern, int maxMillis, MyLogger log)
	{
		boolean batchTransit = false;
		try
		{
			SimpleDateFormat df = new SimpleDateFormat(eventTimeStampPattern);
			Date date = df.parse(rs.getString("event_timestamp"));
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);

			int seconds = calendar.get(Calendar.SECOND);
			int millis = calendar.get(Calendar.MILLISECOND);

			if (seconds == 0 && millis <= maxMillis)
				batchTransit = true;

		}
		catch (Exception exc)
		{
			log.error("Errore in setBatchTransit (batchTransit = false by default).", exc);
		}

		return batchTransit;
	}

	/**
	 * Adds a possibly negative number of seconds and returns only the time as HHmmss, dropping the
	 * date: 23:59:59 plus 1 gives "000000". Returns null if parsing fails.
	 */
	public static String addSecond(ResultSet rs, String eventTimeStampPattern, MyLogger log, int seconds)
	{
		String newAnTime = null;
		try
		{
			SimpleDateFormat df = new SimpleDateFormat(eventTimeStampPattern);
			Date date = df.parse(rs.getString("event_timestamp"));

			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			calendar.add(Calendar.SECOND, seconds);
			SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
			newAnTime = formatter.format(calendar.getTime());
	
		}
		catch (Exception exc)
		{
			log.error("Errore in addSecond.", exc);
		}

		return newAnTime;
	}

	/**
	 * Tries upper-case ANTIME first, then lower case, and returns -1 if neither is present.
	 */
	public static int getColumnIndex(LinkedList columns)
	{
		// indexOf matches with equals, so only these two exact spellings are found.
		int colIndex = columns.indexOf("ANTIME");
		if (colIndex == -1)
			colIndex = columns.indexOf("antime");

		return colIndex;
	}

}
