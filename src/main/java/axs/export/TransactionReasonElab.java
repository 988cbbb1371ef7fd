package axs.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * <b><i>TransactionReasonElab</i></b><br>
 * Classe utilizzata durante l'esportazione delle timbrature di entrata nel formato HRTB con lo scopo di determinare la
 * causale della timbratura da esportare solo se questa non è stata ancora assegnata (modalità online). I dati sugli
 * intervalli di transito tra i vari siti dell'installazione devono essere già memorizzati nella tabella
 * "site_transit_time".
 */
public class TransactionReasonElab
{

  // Connessione al dataBase di AXS.
  private Connection _dbSrg = null;
  /**
   * Name of the table read by getMaxTransitTimeInMillis; it is pasted into the SQL text, so it
   * must be a plain table name.
   */
  private String _timesTableName = null;
  private String anomaly, justified = null;
  private boolean considerSameSite;

  // Riferimento al logger.
  private MyLogger _log = null;

  // Riferimento al GenericConfigurator
  private GenericConfigurator _cfg = null;
  private boolean flag = false;

  // Variabili per la memorizzazione delle proprietà.
  int tPrecLimit = 4;
  private String updatedReason = null;
  /**
   * Static, so it is shared by every instance and stays true once any instance has been built.
   */
  private static boolean initialized = false;

  /**
   * All settings are read here through init(); the connection is used as given and is never closed
   * by this class.
   */
  public TransactionReasonElab(MyLogger log, GenericConfigurator cfg, Connection con)
  {

    _cfg = cfg;
    _log = log;
    _dbSrg = con;
    init();
    initialized = true;
  } // TransactionReasonElab

  public void init()
  {
    _timesTableName = _cfg.getProperty("transaction.transfer.elabTransactionReasons.transitTableName", "site_transit_time");

    // Causale utilizzata per identificare le transazioni riconosciute come anomalie del sistema.
    anomaly = _cfg.getProperty("transaction.transfer.elabTransactionReasons.reason.anomaly", null);

    // Causale utilizzata per identificare le TC da giustificare in quanto il tempo di attraversamento fra le sedi
    // rientra nel tempo consentito.
    justified = _cfg.getProperty("transaction.transfer.elabTransactionReasons.reason.justified", null);

    // Finestra (in ore) entro cui cercare la timbratura precedente.
    tPrecLimit = _cfg.getIntProperty("transaction.transfer.elabTransactionReasons.tPrecLimit.hours", 4);

    // Abilita i controlli sugli intervalli da zona interna sulla stesa sede fisica.
    considerSameSite = _cfg.getBoolProperty("transaction.transfer.elabTransactionReasons.check.same.site", false);

    // An empty configured reason is treated as not configured (null), so processTp then writes
    // null as the new reason.
    if (anomaly != null && anomaly.length() == 0) anomaly = null;
    if (justified != null && justified.length() == 0) justified = null;

  } // init

  public String getTableName()
  {
    return _timesTableName;
  }

  public void setTableName(String tableName)
  {
    this._timesTableName = tableName;
  }

  /**
   * <b>elabReason</b><br>
   * Determina l'eventuale nuova causale della timbratura corrente.
   * 
   * @param tcRs
   * @return false se la timbratura non è valida
   */
  public boolean elabReason(ResultSet tcRs)
  {
    try
    {

      // Costruisco la TC.
      HrtbTransit tC = new HrtbTransit(tcRs);

      // Visualizzo la timbratura da esportare.
      _log.debug("--------------------------------------------------");
      _log.debug(tC.toString());

      // Reset.
      this.updatedReason = null;

      // In base al tipo di timbratura valutiamo le azioni da eseguire.
      if (tC.isValidTransaction() == true)
      { // Se la timbratura risulta valida.
        // Only entry transactions without a reason go on to the search for the previous
        // transaction (TP).
        if (tC.isEntry() == false)
        {
          // Se la timbratura corrente e' in uscita.
          _log.debug("Timbratura di uscita --> esporto senza modifiche.");
          return true;
        }
        // An existing non-empty reason is never overwritten.
        if (tC.getReason() != null && tC.getReason().length() != 0)
        {
          // Se la timbratura ha gia' una causale.
          _log.debug("Timbratura già causalizzata --> esporto senza modifiche.");
          return true;
        }

        // TC da causalizzare.
        findTp(tC);

        // Se la causale e' stata modificata ritorno tale nuova causale.
        if (tC.isUpdated())
        {
          // updatedReason stays null unless processTp marked the transaction as updated; callers
          // read it through getUpdatedReason after this call.
          updatedReason = tC.getReason();
        }
        // Caso default (non modifico la causale della timbratura).
        return true;
      }
      else
      {
        // Timbratura non valida. (Non la esporto).
        _log.debug("Timbratura non valida.");
        return false;
      }
    }
    catch (Exception ioe)
    {
      ioe.printStackTrace();
      // Any exception, including one from reading the row, makes the transaction count as invalid,
      // so it is not exported.
      return false;
    }
  } // elabReason

  /**
   * Restituisce la data di limite per la ricerca della Timbratura di precedenza (TP) in base ad un massimo tempo di
   * attraversamento.<br>
   * Sarà quindi determinata la Timbratura a precedenza (TP) più recente rispetto alla Timbratura da causalizzare (TC).
   * 
   * @param stringDate
   * @return
   */
  private Timestamp getDateLimit(String stringDate)
  {
    // If parsing fails, millis stays 0 and the limit becomes the epoch, so the search then has no
    // lower bound.
    long seconds = 0, millis = 0;
    try
    {
      // Formato della data stringa.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      long tcLong = sdf.parse(stringDate).getTime();
      // With tPrecLimit = 4: 4 * 3600 = 14400 s, so 14,400,000 ms are subtracted from the TC time.
      seconds = (tPrecLimit * 3600);
      millis = tcLong - seconds * 1000;
    }
    catch (Exception ex)
    {
      _log.error("Eccezione durante l'elaborazione del limite temporale per la ricerca di TP", ex);
    }
    // Il limite è la data della TC meno tPrecLimit ore.
    return new java.sql.Timestamp(millis);
  } // getDateLimit

  /**
   * Used only for logging; any error reading the row is ignored.
   */
  private void printTransaction(ResultSet rset)
  {
    try
    {
      _log.debug("TP: id= " + rset.getInt("id") + "; user_id= " + rset.getInt("user_id") + "; entry= " + rset.getBoolean("entry") + "; event_timestamp=" + rset.getTimestamp("event_timestamp").toString() + "; siteid= " + rset.getInt("site_id"));
    }
    catch (Exception ex)
    {
    }
  } // printTransaction

  /**
   * Cerca la timbratura precedente (TP) dello stesso utente e la elabora.
   * 
   * @param tcBean
   */
  private void findTp(HrtbTransit tcBean)
  {
    // The TP is the latest performed transaction with transaction_ta set for the same user, inside
    // [TC - tPrecLimit hours, TC]. The id < tcId bound keeps the TC itself out, including rows
    // with the same timestamp.
    int tcId = tcBean.getId();
    Timestamp minEventTimeStamp = getDateLimit(tcBean.getEvent_TimeStamp());
    StringBuilder query = new StringBuilder();
    query.append("select * from transaction ");
    query.append("where event_timestamp>= ? and ");
    query.append("event_timestamp<= '" + tcBean.getEvent_TimeStamp() + "' ");
    query.append("and transaction_performed=true ");
    query.append("and transaction_ta=true ");
    query.append("and user_id='" + tcBean.getAxsDb_user_id() + "' ");
    query.append("and id < " + tcId + " ");
    // Timestamp ties are broken by the higher id, so the first row is the closest TP.
    query.append("order by event_timestamp desc, id desc");
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // Prepared statement.
      ps = _dbSrg.prepareStatement(query.toString());
      // The only bound parameter is the lower time limit; the other values are already written
      // into the SQL text.
      ps.setTimestamp(1, minEventTimeStamp);
      _log.debug("Esecuzione select per trovare TP: " + ps.toString());
      rs = ps.executeQuery();
      // Only the first row is used; older transactions in the window are ignored.
      if (rs.next() == true)
      {
        // Stampo la transazione sul file di LOG.
        printTransaction(rs);

        // Processamento TP.
        processTp(rs, tcBean);
      }
      else
      {
        // TP non e' stata trovata.
        _log.warn("TP non è stata trovata--> esport TC senza modifiche.");
      }
    }
    catch (Exception exc)
    {
      _log.error("Eccezione durante l'export", exc);
    }
    finally
    {
      // Chiudo il cursore sul database.
      try
      {
        if (ps != null) ps.close();
        if (rs != null) rs.close();
      }
      catch (SQLException sqlEx)
      {
        _log.warn("Eccezione chiudendo i cursori del database", sqlEx);
      }
    }
  } // findTp

  /**
   * Determina la causale della TC in base alla TP trovata.
   * 
   * @param tPrecRs
   * @param tcBean
   */
  private void processTp(ResultSet tPrecRs, HrtbTransit tcBean)
  {
    try
    {
      // Se la timbratura che precede e' di entrata --> ANOMALIA (non dovrebbe capitare).
      if (tPrecRs.getBoolean("entry") == true)
      {
        _log.debug("TP e' di entrata --> possibile ANOMALIA del sistema - Esporto TC senza modifiche.");
        return;
      }

      // Se la TP è causalizzata --> esporto la TC senza modifiche.
      if (tPrecRs.getString("reason_code") != null && tPrecRs.getString("reason_code").length() != 0)
      {
        // Se la timbratura ha gia' una causale.
        _log.debug("TP e' causalizzata --> esporto TC senza modifiche.");
        return;
      }

      int tPrecSiteId = tPrecRs.getInt("site_id");
      int tcSiteId = tcBean.getSiteid();

      // Se i due siti coincidono --> esporto la TC senza modifiche.
      if (considerSameSite == false && tPrecSiteId == tcSiteId)
      {
        _log.debug("Sede TC = Sede TP --> esporto TC senza modifiche.");
        return;
      }

      // Determino il massimo tempo di attraversamento fra le due sedi.
      long maxTime = getMaxTransitTimeInMillis(tPrecSiteId, tcSiteId);
      // 0 covers a missing row, a query error and a configured value of 0 minutes. In all three
      // cases the TC is left unchanged.
      if (maxTime != 0)
      {
        _log.debug("Massimo intervallo attraversamento da TC a TP = " + maxTime / 1000 / 60 + " minuti.");

        // Determino l'intervallo di tempo fra la TP e la TC.
        long tcTime = getMillisFromStringDate(tcBean.getEvent_TimeStamp(), "yyyy-MM-dd HH:mm:ss");
        long timeDiff = tcTime - tPrecRs.getTimestamp("event_timestamp").getTime();
        _log.debug("Tempo di attraversamento da TP a TC = " + longTimeToString(timeDiff));

        // The bound is inclusive: a gap exactly equal to the maximum is still justified.
        if (timeDiff <= maxTime)
        {
          // Se l'intervallo di tempo fra le due sedi rientra nel tempo massimo --> giustificato.
          _log.info("Esporto timbratura " + tcBean.getId() + " con causale GIUSTIFICATIVO (" + justified + ")");
          tcBean.setReason(justified);
          tcBean.setUpdated(true);
        }
        else
        {
          // Se l'intervallo di tempo fra le due sedi NON rientra nel tempo massimo --> ANOMALIA.
          _log.info("Esporto timbratura " + tcBean.getId() + " con causale ANOMALIA (" + anomaly + ")");
          tcBean.setReason(anomaly);
          tcBean.setUpdated(true);
        }
      }
      else
      {
        _log.warn("Massimo tempo di attraversamento non correttamente configurato. --> TC esportata senza modifche.");
      }

    }
    catch (Exception ex)
    {
      _log.error("Eccezione durante il processamento di TP", ex);
    }
  } // processTp

  private String longTimeToString(long time)
  {
    int minutes = 0;
    int seconds = 0;
    int millis = 0;
    // For example, 125500 ms gives "2 minuti 5 secondi 500 millisecondi."
    minutes = (int) time / 1000 / 60;
    seconds = (int) (time - minutes * 60 * 1000) / 1000;
    millis = (int) ((time - minutes * 60 * 1000) - (seconds * 1000));
    return minutes + " minuti " + seconds + " secondi " + millis + " millisecondi.";
  } // longTimeToString

  /**
   * Restituisce il corrispettivo in millisecondi di una determinata data (stringa) nel formato indicato.
   * 
   * @param stringDate
   * @param substringFormat
   * @return
   */
  private long getMillisFromStringDate(String stringDate, String substringFormat)
  {
    // Returns 0 when the string does not match the format.
    long millis = 0;
    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat(substringFormat);
      millis = sdf.parse(stringDate).getTime();
    }
    catch (Exception ex)
    {
      _log.error("Eccezione durante la conversione di stringa (data) in millisecondi.", ex);
    }
    return millis;
  } // getMillisFromStringDate

  /**
   * Restituisce il tempo massimo (in millisecondi) di attraversamento dalla sede in input alla sede in output, 0 se
   * non configurato.
   * 
   * @param fromSite
   * @param toSite
   * @return long maxTransitTime
   */
  private long getMaxTransitTimeInMillis(int fromSite, int toSite)
  {
    long maxTransitTimeInMillis = 0;
    // Values are concatenated into the SQL text rather than bound as parameters.
    String query = "select * from " + _timesTableName + " where from_site = " + fromSite + " and to_site =" + toSite;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      ps = _dbSrg.prepareStatement(query);
      _log.debug("Esecuzione select per massimo tempo da sito " + fromSite + " a sito " + toSite + ". --> " + query);

      rs = ps.executeQuery();
      if (rs.next() == true)
      {
        // Recupero il tempo massimo di attraversamento fra le due sedi.
        maxTransitTimeInMillis = rs.getInt("minutes") * 60 * 1000;
      }
      else
      {
        // Massimo tempo per l'attraversamento fra le due sedi non trovato.
        _log.warn("Massimo intervallo TP-TC non è stato trovato --> esporto TC senza modifiche.");
      }
    }
    catch (Exception e)
    {
      _log.error("Eccezione durante l'export", e);
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (ps != null) ps.close();
        if (rs != null) rs.close();
      }
      catch (SQLException sqlEx)
      {
        _log.warn("Eccezione chiudendo i cursori del database", sqlEx);
      }
    }
    return maxTransitTimeInMillis;
  } // getMaxTransitTimeInMillis

  public String getUpdatedReason()
  {
    // null means the reason is to be kept as it is.
    return updatedReason;
  }

  public void setUpdatedReason(String updatedReason)
  {
    this.updatedReason = updatedReason;
  }

  public static boolean isInitialized()
  {
    return initialized;
  }
} // class TransactionReasonElab
