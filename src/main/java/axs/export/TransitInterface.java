package axs.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * <b><i>TransitInterface</i></b><br>
 * Classe base per la gestione delle timbrature da esportare durante l'export di dati verso agli altri sistemi.
 */
public abstract class TransitInterface
{

  // Caratteristiche comuni alle varie timbrature.
  protected String _transitType;
  protected Date _eventTimeStamp;
  protected String _terminal;
  protected String _identifier;
  protected boolean _entry;
  protected int _id;
  protected String _reason;
  protected GenericConfigurator _cfg;

  /** Restituisce la testa del file di export */
  public abstract String header();

  /** Effettua l'export della transazione */
  public abstract String export();

  /** Effettua l'inizializzazione dell'oggetto */
  public abstract boolean init(ResultSet rs);

  /** Restituisce la direzione della timbratura */
  public boolean isEntry()
  {
    return _entry;
  }

  /** Restituisce il TimeStamp dell'evento come long */
  public long getEventTimeStamp()
  {
    // _eventTimeStamp must be set first (by init); a null value throws a NullPointerException.
    return _eventTimeStamp.getTime();
  }

  /** Restituisce l'identificativo dell'utente */
  public String getIdentifier()
  {
    return _identifier;
  }

  /** Inizializza il GenericConfigurator */
  public void setConfig(GenericConfigurator cfg)
  {
    _cfg = cfg;
  }

  /** Restituisce la causale della timbratura */
  public String getReason()
  {
    return _reason;
  }

  /** Restituisce la data dell'evento nel formato yyyyMMdd */
  public String dateAsStr()
  {
    try
    {
      // Returns null if formatting fails.
      return new SimpleDateFormat("yyyyMMdd").format(_eventTimeStamp);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * <b>setCurrentExported</b><br>
   * Aggiorna il flag di esportazione della timbratura corrente tramite lo statement configurato in
   * "transaction.data.updstmt".
   * 
   * @param con
   * @param isExported
   */
  public void setCurrentExported(Connection con, boolean isExported) throws Exception
  {
    // Needs setConfig first. The configured statement must take two parameters: 1 is the exported
    // flag and 2 is the transaction id.
    PreparedStatement updStmt = con.prepareStatement(_cfg.getProperty("transaction.data.updstmt"));
    updStmt.setBoolean(1, isExported);
    updStmt.setInt(2, _id); // trans_id
    updStmt.execute();
    updStmt.close();
  }

  /**
   * <b>setCurrentExportedMultiFlow</b><br>
   * Equivalente del metodo setCurrentExported(Connection con, boolean isExported) ma lavora in un contesto multi-flow.
   * Occorre passare alla funzione la connessione al db.
   * 
   * @param con
   * @param flowNum
   *          identificativo numerico del flusso
   * @param isExported
   *          true - false
   */
  public void setCurrentExportedMultiFlow(Connection con, int flowNum, boolean isExported) throws Exception
  {
    // Updates only the row for this (transaction, flow) pair and stamps it with the current time.
    // If no such row exists, nothing changes.
    String sql = "update export_transaction_flows SET exported=?, elaboration_date=? where trans_id=? and flow_num=?";
    PreparedStatement updst = con.prepareStatement(sql);
    updst.setBoolean(1, isExported);
    updst.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
    updst.setInt(3, _id);
    updst.setInt(4, flowNum);
    updst.execute();
    updst.close();
  } // setCurrentExportedMultiFlow

  public abstract String getLoopKey() throws Exception;

  /** Restituisce la data formattata */
  public String getAsFormattedString(String key, Date date)
  {
    String defFormat = "yyyy/MM/dd HH:mm:ss";
    // The pattern comes from "<key>.format" and falls back to yyyy/MM/dd HH:mm:ss.
    String format = _cfg.getProperty(key + ".format", defFormat);
    try
    {
      return new SimpleDateFormat(format).format(date);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /** Restituisce il campo formattato */
  public String getAsFormattedString(String key, String field)
  {
    int len, align;
    String pad;
    char padChar = ' ';
    len = _cfg.getIntProperty(key + ".length", -1);
    // Without "<key>.length" the field is returned unpadded.
    if (len == -1) return field;
    pad = _cfg.getProperty(key + ".pad", " ");
    // Only the first character of "<key>.pad" is used; an empty value keeps the space.
    if (!isEmpty(pad)) padChar = _cfg.getProperty(key + ".pad", " ").charAt(0);
    align = 1; // Align sempre a destra
    return getFmtString(field, len, align, padChar);

  }

  /** Restituisce il campo formattato */
  public String getAsFormattedString(String key, int field)
  {
    return getAsFormattedString(key, field + "");
  }

  /** Restituisce il campo formattato */
  public String getAsFormattedString(String key, boolean field)
  {
    // Written as "<key>.true" or "<key>.false", "1" and "0" by default.
    String _true = _cfg.getProperty(key + ".true", "1");
    String _false = _cfg.getProperty(key + ".false", "0");
    return (field) ? _true : _false;
  }

  /**
   * Aggiunge caratteri di padding per allineare i campi
   * 
   * @param s
   *          Valore della property
   * @param len
   *          Lunghezza del campo
   * @param type
   *          tipo di binding (0 = sinistra, 1 = destra)
   * @param fill
   *          Carattere da ripetere per riempire il resto della property
   */
  protected String getFmtString(String s, int len, int type, char fill)
  {
    // Padding example: "42", len 5, fill '0'. Type 1 gives "00042" and type 0 gives "42000". Any
    // other type returns null.
    char[] f = new char[len];
    Arrays.fill(f, fill);
    String padding = new String(f);

    if (len < s.length()) return s.substring(0, len);

    switch (type)
    {
    case 0:
      return s + padding.substring(s.length());
    case 1:
      return padding.substring(0, (len - s.length())) + s;
    }
    return null;
  }

  private static boolean isEmpty(String s)
  {
    // null counts as empty.
    if (s != null) return "".equals(s);
    return true;
  }

}
