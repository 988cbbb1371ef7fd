/*
 * Holds one transaction row as a plain object, reading id, site, direction, zone, user and event
 * time from a ResultSet in its constructor. If any read fails, the object is flagged invalid
 * rather than throwing, and callers must check that flag. The setters let the export flow change
 * the reason and mark the record as updated. Two static helpers parse the row's event_timestamp
 * text with a caller-supplied format, one to spot batch-made stamps and one to shift the time by a
 * number of seconds.
 */
package axs.export;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class TransitBean
{

  // id.
  private int id;

  // utente che ha fatto la timbratura.
  private int user_id;

  // true(entrata) - false(uscita).
  private boolean entry;

  // motivazione/causale.
  private String reason = "";

  /**
   * Stays true unless a column read in the constructor throws.
   */
  private boolean validTransaction = true;

  private String identifier;

  private int siteid;

  /**
   * Holds the arrival zone for entries and the departure zone for exits.
   */
  private int zoneId;

  private String eventTimeStampString;

  private Timestamp eventTimestamp;

  /**
   * Starts false and changes only through setUpdated, which callers use once they have replaced
   * the reason.
   */
  private boolean updated = false;

  // Riferimento al logger di sistema.
  private Logger _log = Logger.getLogger("axs.export.Export");

  /**
   * TransitBean - costruttore.
   * 
   * @param rs
   *          result set della singola transazione.
   */
  public TransitBean(ResultSet rs)
  {

    // The entry flag must be read before zoneId, because its value picks which zone column to
    // read.
    try
    {
      // id della transazione.
      this.id = rs.getInt("id");

      // id dell'installazione in cui si e' fatta la timbratura.
      this.siteid = rs.getInt("site_id");

      // true(entrata) -false(uscita).
      this.entry = rs.getBoolean("entry");

      // zoneId .
      if (entry == true) this.zoneId = rs.getInt("arrival_zone_id");
      else this.zoneId = rs.getInt("departure_zone_id");

      // utente che ha fatto la timbratura.
      this.user_id = rs.getInt("user_id");

      // data e ora della timbratura.
      this.eventTimestamp = rs.getTimestamp("event_timestamp");

      // The same column is read again as text; this string is what toString prints.
      this.eventTimeStampString = rs.getString("event_timestamp");
    }
    catch (Exception ex)
    {
      _log.error("Transito non valido.", ex);
      // Fields read before the failing column keep their values, while the rest stay at 0, false
      // or null.
      validTransaction = false;
    }
  } // costruttore.

  public String toString()
  {
    return "TRANSACTION " + "id= " + id + "; " + "user_id= " + user_id + "; " + "entry= " + entry + "; " + "event_TimeStamp= " + this.eventTimeStampString + "; " + "siteid= " + siteid + " zoneId = " + zoneId + " entry = " + entry;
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

  public int getUserId()
  {
    return user_id;
  }

  public String getEventTimeStampString()
  {
    return eventTimeStampString;
  }

  public int getZoneId()
  {
    return zoneId;
  }

  public void setZoneId(int zoneId)
  {
    this.zoneId = zoneId;
  }

  public void setSiteid(int siteid)
  {
    this.siteid = siteid;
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
   * <b>isBatchTransit</b><br>
   * Restituisce true se la timbratura e` stata fatta via batch (es. nightly).
   * 
   * @param rs
   * @return
   */
  private static boolean isBatchTransit(ResultSet rs, String dateFormat, int millisPrecision, MyLogger log)
  {
    Date now = null;
    SimpleDateFormat df = null;
    Calendar cal = null;
    int sec;
    int msec;
    boolean batchTransit = false;
    try
    {
      df = new SimpleDateFormat(dateFormat);
      now = df.parse(rs.getString("event_timestamp"));
      cal = new GregorianCalendar();
      cal.setTime(now);
      sec = cal.get(Calendar.SECOND);
      msec = cal.get(Calendar.MILLISECOND);
      // A stamp counts as batch-made only when its seconds are zero and its milliseconds are
      // within millisPrecision. With a precision of 10, 08:00:00.005 gives true and 08:00:01.000
      // gives false.
      if (sec == 0 && msec <= millisPrecision) batchTransit = true;
    }
    catch (Exception e)
    {
      log.error("Errore in setBatchTransit (batchTransit = false by default).", e);
      // A parse or read error gives false.
      batchTransit = false;
    }
    return batchTransit;
  }

  /**
   * <b>addSecond</b><br>
   * Aggiunge al timestamp della timbratura "n" secondi.
   * 
   * @param rs
   * @return
   */
  private static String addSecond(ResultSet rs, String dateFormat, MyLogger log, int n)
  {
    Date now = null;
    SimpleDateFormat df = null;
    Calendar cal = null;
    String dateAsString = null;
    try
    {
      df = new SimpleDateFormat(dateFormat);
      now = df.parse(rs.getString("event_timestamp"));
      cal = new GregorianCalendar();
      cal.setTime(now);
      // Calendar.add carries into minutes, hours and the date. Because only HHmmss is returned,
      // 23:59:58 plus 3 seconds gives "000001".
      cal.add(Calendar.SECOND, n);
      // Formato restituito --> HHmmss (ore, minuti, secondi).
      df = new SimpleDateFormat("HHmmss");
      dateAsString = df.format(cal.getTime());
    }
    catch (Exception e)
    {
      log.error("Errore in addSecond.", e);
    }
    // Returns null if parsing or the column read fails.
    return dateAsString;
  }

  public Timestamp getEventTimestamp()
  {
    return eventTimestamp;
  }

  public void setEventTimestamp(Timestamp eventTimestamp)
  {
    this.eventTimestamp = eventTimestamp;
  }

  public void setEntry(boolean entry)
  {
    this.entry = entry;
  }

} // class
