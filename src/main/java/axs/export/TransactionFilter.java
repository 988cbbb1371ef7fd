/*
 * Decides whether a transaction and the one before it should be dropped from export. For each row,
 * applyTranserTimeControlFilter loads the current transaction (TC) by id. If TC is an entry, it
 * finds the same user's most recent earlier performed transaction (TP) within tPrecLimit hours. If
 * TP is an exit, the maximum transit time between their sites or zones is looked up in mapFromTo.
 * A crossing within that time marks both rows as exported. A slower crossing sets TC's reason to
 * the anomaly text, which callers read through getUpdatedReason after each row.
 */
package axs.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class TransactionFilter
{
	private Connection _dbSrg = null;

	private String _timesTableName = null;

	private String anomaly;
	private String justified = null;
	private boolean considerSameSite;

	private MyLogger _log = null;

	private GenericConfigurator _cfg = null;

	private boolean flag = false;

	/**
	 * Look-back window in hours for the TP search; init replaces this default with the configured
	 * value.
	 */
	int tPrecLimit = 4;
	
	/**
	 * TC's new reason from the latest applyTranserTimeControlFilter call, or null when TC was left
	 * unchanged.
	 */
	private String updatedReason = null;
	
	/**
	 * Keys are "from-to" strings of site or zone ids, such as "3-7"; values must be Long
	 * milliseconds, because getMaxTransitTimeInMillis casts them.
	 */
	private HashMap mapFromTo;
	
	private static int TYPE_SITE = 0;
	private static int TYPE_ZONE = 1;
	
	private int policyType = TYPE_SITE;
	
	/**
	 * Static, so it is shared by every instance and becomes true once any filter has been built.
	 */
	private static boolean initialized = false;
	

	public TransactionFilter(MyLogger log, GenericConfigurator cfg, Connection dbConn, HashMap mapFromTo , int type)
	{
		_cfg = cfg;
		_log = log;
		_dbSrg = dbConn;

		this.mapFromTo = mapFromTo;
		
		init();
		
		initialized = true;
		// Any value other than TYPE_SITE or TYPE_ZONE leaves both ids at 0 in
		// processTransitsCouple, so only a "0-0" entry could match.
		policyType = type;
	}

	public void init()
	{
		_timesTableName = _cfg.getProperty("transaction.transfer.elabTransactionReasons.transitTableName", "site_transit_time");
		anomaly = _cfg.getProperty("transaction.transfer.elabTransactionReasons.reason.anomaly", null);
		justified = _cfg.getProperty("transaction.transfer.elabTransactionReasons.reason.justified", null);
		tPrecLimit = _cfg.getIntProperty("transaction.transfer.elabTransactionReasons.tPrecLimit.hours", 4);
		considerSameSite = _cfg.getBoolProperty("transaction.transfer.elabTransactionReasons.check.same.site", false);
		
		// Empty configured texts become null, so a TC flagged as an anomaly gets a null reason
		// rather than "".
		if(anomaly!= null && anomaly.length()==0)
			anomaly = null;
		if(justified!= null && justified.length()==0)
			justified = null;
		
	}

	public String getTableName()
	{
		return _timesTableName;
	}

	public void setTableName(String tableName)
	{
		_timesTableName = tableName;
	}

	/**
	 * Returns false only when the row is not a valid transaction or building the view bean throws.
	 * findTp handles its own errors, so a missing TP or a failed query still returns true.
	 */
	public boolean applyTranserTimeControlFilter(ResultSet rsTc)
	{
		try
		{
	        
			TransitViewBean transaction = new TransitViewBean(rsTc);
			_log.debug("--------------------------------------------------");
	        _log.debug(transaction.toString());
		
	        // Reset for every row so that a reason from an earlier row is not reported again.
	        updatedReason = null;
			
			if (transaction.isValidTransaction())
			{
				findTp(transaction.getId());
			}
			else
			{
				//transaction error management
				_log.debug("Timbratura non valida.");
				return false;
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Parses TC's "yyyy-MM-dd HH:mm:ss" string and subtracts tPrecLimit hours: an event at 10:00
	 * with 4 hours gives 06:00 on the same day. If parsing fails, limit stays 0 and the bound
	 * becomes the epoch, which puts no real lower limit on the TP search.
	 */
	private Timestamp getDateLimit(String tcStamp)
	{
		long limit = 0;
		
		try{
			
			SimpleDateFormat dateFormatterUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date date = dateFormatterUpdate.parse(tcStamp);
			// tPrecLimit is expressed in hours
			limit = date.getTime() - (tPrecLimit * 60L * 60 * 1000);
		
		}
		catch (Exception exc)
		{
			_log.error("Eccezione durante l'elaborazione del limite temporale per la ricerca di TP", exc);
		}
		
		return new java.sql.Timestamp(limit);
	}
	
	/**
	 * Any exception while reading the row, such as a null event_timestamp, is ignored and nothing
	 * is logged.
	 */
	private void printTransaction(ResultSet tpResult)
	{		
		try{
			_log.debug("TP: id= " + tpResult.getInt("id") +
											"; user_id= " + tpResult.getInt("user_id")	+
											"; entry= " + tpResult.getBoolean("entry")+
											"; event_timestamp=" + tpResult.getTimestamp("event_timestamp").toString() +
											"; siteid= " + tpResult.getInt("site_id")
											);
		}catch(Exception e){}
	}
	
	/**
	 * If the id matches no row, or the row is an exit, nothing changes; errors are logged and
	 * swallowed.
	 */
	private void findTp(int tcId)
	{
		String sqlTc = "select * from transaction where id = " + tcId;
		ResultSet tcResult =  null; 
		PreparedStatement stmtTc = null;
		
		try 
		{
			stmtTc = _dbSrg.prepareStatement(sqlTc);	
			_log.debug("Esecuzione select per trovare TP: " + stmtTc.toString());
			tcResult = stmtTc.executeQuery();
				
			if (tcResult.next())
			{
				
				TransitBean transit = new TransitBean(tcResult);
				
				if  ( ! transit.isEntry())
				{
					_log.debug("Timbratura di uscita --> sarà analizzata succesivamente");
				}
				else
				{
					Timestamp dateLimit = getDateLimit(transit.getEventTimeStampString());
					
					// Same user, timestamp between the limit and TC's own, lower id, performed and
					// TA. It is ordered newest first with ties broken by the higher id, so limit 1
					// returns the transaction just before TC.
					String sqlTp = "select * from transaction " +
								  	   "where event_timestamp>= ? and event_timestamp<= '" + transit.getEventTimeStampString() + "' "  +
								  	   "and user_id='" + transit.getUserId() + "' " + 
								  	   "and id < " + tcId + " " + 
								  	   "and transaction_performed=true " +
								  	   "and transaction_ta=true " +
									   " order by event_timestamp desc, id desc limit 1";	
				
					
					ResultSet tpResult =  null; 
					PreparedStatement stmtTp = null;
					
					try 
					{
						stmtTp = _dbSrg.prepareStatement(sqlTp);	
						// Only the lower time bound is a bound parameter; the other values are
						// built into the SQL text.
						stmtTp.setTimestamp(1, dateLimit);
						_log.debug("Esecuzione select per trovare TP: " + stmtTp.toString());
						tpResult = stmtTp.executeQuery();

						
						if (tpResult.next())
						{
							_log.debug("Elaboro il filtro time transfer - TC : " + transit.getId() + " e TP : " + tpResult.getInt("id") + " ;");
							printTransaction(tpResult);
							processTransitsCouple(new TransitBean(tpResult), transit);
							// TC is marked updated only on the slow-crossing branch, so only then
							// is updatedReason set.
							if (transit.isUpdated())
								updatedReason = transit.getReason();
						}
						else
						{
							_log.debug("TP non è stata trovata--> esport TC senza modifiche.");
						}
					
					}catch (Exception e)
					{
						_log.error("Eccezione durante l'export", e);
					}
					finally
					{
						try 
						{
							if (stmtTp != null)
								stmtTp.close();
							if (tpResult != null)
								tpResult.close();
							
						}
						catch (SQLException e)
						{
							_log.warn("Eccezione chiudendo i cursori del database stmt,tp ", e);
						}
					}
					
				}
				
			}
			
		} catch (Exception e)
		{
			_log.error("Eccezione durante l'export", e);
		}
		finally
		{
			try
			{
				if (stmtTc != null)
					stmtTc.close();
				if (tcResult != null)
					tcResult.close();
			
			}
			catch (SQLException e)
			{
				_log.warn("Eccezione chiudendo i cursori del database stmtTc,tcResult", e);
			}	
		}
	}

	private void processTransitsCouple(TransitBean tp, TransitBean tc)
	{
		
		// Two entries in a row leave both transactions exportable as they are.
		if(tp.isEntry())
		{
			_log.debug("TP e' di entrata --> possibile ANOMALIA del sistema - Esporto TC senza modifiche.");
			return;
		}
		try
		{
			int tpSite = 0;
			int tcSite = 0;
			
			if (policyType == TYPE_SITE)
			{
				tpSite = tp.getSiteid();
				tcSite = tc.getSiteid();
			}
			else if (policyType == TYPE_ZONE)

			{
				tpSite = tp.getZoneId();
				tcSite = tc.getZoneId();
			}			
			
			 // A result of 0 means no time is configured for this pair, and both transactions are
			 // exported unchanged.
			 long millis = getMaxTransitTimeInMillis(tpSite, tcSite);
			
			if(millis != 0)
			{
				_log.debug("Massimo intervallo attraversamento da TC a TP = " + (millis/1000/60) + " minuti.");
					
				// With TP at 10:00:00 and TC at 10:03:00, delta is 180000 ms. A maximum of 300000
				// ms (5 minutes) marks both as exported, while a maximum of 120000 ms sets the
				// anomaly reason instead.
				long deltaMillis = tc.getEventTimestamp().getTime() - tp.getEventTimestamp().getTime();
				_log.debug("Tempo di attraversamento da TP a TC = " + longTimeToString(deltaMillis));
				if(deltaMillis <= millis) 
				{
					_log.info("Le timbrature tc=" + tc.getId() + " e tp " + tp.getId() + " non vanno esportate");
					_log.info("Da sito =" + tc.getSiteid() + " a sito " + tp.getSiteid() + " in " + (deltaMillis/1000) +" sec (MIN = " + 
							(millis/1000) + " sec )");
					markAsNotToExport(tc.getId(), tp.getId());
					
				}
				else
				{
					_log.info("Filtro non da applicare alle timbrature Tc = " + tc.getId() + " Tp = " + tp.getId() + " ;");	
					// If anomaly is not configured this sets null, so getUpdatedReason returns
					// null just as when nothing changed.
					tc.setReason(anomaly);
					tc.setUpdated(true);
					
				}
				
			}
			else
			{
				_log.debug("Massimo tempo di attraversamento non configurato. --> i transiti vanno esportata ");
			}
			
		}
		catch (Exception e)
		{
			_log.error("Eccezione durante il processamento di TP", e);
		}		
		
		
	}
	
	
	/**
	 * Updates the TP row first and touches the TC row only if exactly one TP row changed. Errors
	 * are logged and not rethrown.
	 */
	private void markAsNotToExport(int tcId, int tpId)
	{
		String sqlTc = "update transaction_exported set exported = true where id = " + tcId;
		String sqlTp = "update transaction_exported set exported = true where id = " + tpId;
		
		try
		{
			PreparedStatement stmtTp = _dbSrg.prepareStatement(sqlTp);
			int result = stmtTp.executeUpdate();
			stmtTp.close();
			_log.debug("Updated su Tp. Marcato come già esportato (righe updated = " + result);
			if (result == 1)
			{
				PreparedStatement stmtTc = _dbSrg.prepareStatement(sqlTc);
				result = stmtTc.executeUpdate();
				stmtTc.close();
				_log.debug("Updated su Tc. Marcato come già esportato (righe updated = = " + result);
			}
			else
			{
				_log.error("Il transito precedente con id " + tcId + " non esiste nella coda");
			}
			
		}
		catch (Exception e)
		{
			_log.error(e);
		}
	}
	

	/**
	 * With 185500 ms, minutes = 3, seconds = (185500 - 180000) / 1000 = 5 and milliseconds = 500.
	 */
	private String longTimeToString(long millis)
	{
		int minutes = (int) millis/1000/60;
		int seconds = (int) (millis - (minutes*60*1000))/1000;
		int millisec = (int) (millis - (minutes*60*1000) - seconds*1000);
		return minutes + " minuti " + seconds + " secondi " +  millisec + " millisecondi.";
	}
	
	
	/**
	 * Returns 0 when parsing fails, after logging the error.
	 */
	private long getMillisFromStringDate(String stringDate, String stringPattern)
	{
		long result = 0;
		
		try
		{
			SimpleDateFormat dateFormatterUpdate = new SimpleDateFormat(stringPattern);
			java.util.Date dateUpdate = dateFormatterUpdate.parse(stringDate);
			result = dateUpdate.getTime();
		}
		catch (Exception exc)
		{
			_log.error("Eccezione durante la conversione di stringa (data) in millisecondi.", exc);
		}
		
		return result;
		
	}
		
	/**
	 * Looks up "siteA-siteB" first and then "siteB-siteA". For sites 3 and 7 it tries "3-7" and
	 * then "7-3", and returns 0 when neither key exists or the value is not a Long.
	 */
	private long getMaxTransitTimeInMillis(int siteA, int siteB)
	{
		long millis = 0;
	
		try 
		{
			// the configured time may be stored in either direction
			if(mapFromTo.get(siteA+"-" + siteB ) != null){
				millis = (Long)mapFromTo.get(siteA+"-" + siteB );
				_log.debug("Esecuzione select per massimo tempo da sito " + siteA + " a sito " + siteB + ". --> " + millis);
			}
			else
			{
				if(mapFromTo.get(siteB+"-" + siteA ) != null)
				{
					millis = (Long)mapFromTo.get(siteB+"-" + siteA );
					_log.debug("Esecuzione select per massimo tempo da sito " + siteA + " a sito " + siteB + ". --> " + millis);
				}
				else
				{
					_log.debug("Massimo intervallo TP-TC non è stato trovato --> esporto TC senza modifiche.");
				}
			}
		}
		catch (Exception e)
		{
			_log.error("Eccezione durante l'export", e);
			e.printStackTrace();
		}
		return millis;
	}

	public String getUpdatedReason()
	{
		return updatedReason;
	}

	public void setUpdatedReason(String updatedReason)
	{
		this.updatedReason = updatedReason;
	}

	/**
	 * Reports the static flag, so it is true once any instance has been constructed.
	 */
	public static boolean isInitialized()
	{
		return initialized;
	}

}
