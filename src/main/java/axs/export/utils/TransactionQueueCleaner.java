package axs.export.utils;

import axs.export.GenConfig;
import axs.export.MyLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Si occupa della pulizia della coda del'export  delle transazioni che presenta
 * ripetizioni di transazioni sullo stesto userid per lo stesso minuto.
 *
 */
public class TransactionQueueCleaner
{
	Collection transactionsToExport = null;
	MyLogger log = null;
	GenConfig cfg = null;
	Connection _dbConn = null;
	int deleted = 0;
	/**
	 * Costruttore della classe.
	 * @param log esempio di MyLogger.
	 * @param cfg oggetto di configurazione
	 * @param _dbConn connessione al DP
	 */

	public TransactionQueueCleaner(MyLogger log, GenConfig cfg, Connection _dbConn)
	{
		transactionsToExport = new ArrayList();
		this.log = log;
		this.cfg = cfg;
		this._dbConn = _dbConn;
	}

	/**
	 * Permette di pulire la coda di export delle transazioni
	 * dalle transactio che sono doppi per lo stesso minuto.
	 * @param sqlServer true se il database è SQL Server
	 * @throws SQLException eccezione lanciata in caso di problemi sql
	 *
	 */
	public void cleanFromDoubleInMinute(boolean sqlServer) throws SQLException
	{
		String sql = "";
		PreparedStatement stmt;
		ResultSet rs;
		int records = 0;

		String per_queue = cfg.getProperty("filterQueue.customQueue","export_transaction_queue");

		sql = "select count(id) from "+per_queue;
		stmt = _dbConn.prepareStatement(sql);
		rs = stmt.executeQuery();
		while (rs.next())
		records = rs.getInt(1);
			log.debug("Transaction in queue before filtering = " + records);
			stmt.close();
			if(sqlServer)
				 sql = "select transaction.id as id, transaction.user_identifier" + " as user_identifier, transaction.event_timestamp as event_timestamp from "+per_queue+" left join [transaction] on " + " " + per_queue + ".id = transaction.id" + " where " + per_queue + ".exported=false" + " order by user_identifier, event_timestamp desc";
			else
		 sql = "select transaction.id as id, transaction.user_identifier" +
			" as user_identifier, transaction.event_timestamp as event_timestamp from "+per_queue+" left join transaction on " +
			" " + per_queue + ".id = transaction.id" + " where " + per_queue + ".exported=false" + " order by user_identifier, event_timestamp desc";

		stmt = _dbConn.prepareStatement(sql);
		log.debug("Query for filtering transaction queue ["+stmt.toString()+"]");
		log.debug("Filtering queue...");
		rs = stmt.executeQuery();

		while(rs.next())
		{


			// A queue row without its transaction (the left join keeps it) has no time to compare.
			if (rs.getTimestamp("event_timestamp") == null)
				continue;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			String timeInMinuteFormatted = sdf.format(rs.getTimestamp("event_timestamp"));

			String key = rs.getString("user_identifier")+timeInMinuteFormatted;
			if (transactionsToExport.contains(key)){
				PreparedStatement dropTransaction = _dbConn.prepareStatement("delete from "+per_queue+" where id = "+rs.getInt("id"));

				dropTransaction.execute();
                dropTransaction.close();
                        deleted++;
                        log.debug("Transaction with ID = "+rs.getInt("id") + " was removed from queue");
			}else{
				transactionsToExport.add(key);
			}
		}

		stmt.close();
		log.debug("Queue filtered: "+deleted+" transaction removed from queue.");
	}

	/**
	 * Permette di conteggiare le transazioni presenti in coda.
	 * @param queueName nome della coda per cui deve essere fatta la query.
	 * @throws SQLException eccezione lanciata in caso di problemi sql
	 */
	private void countQueueRecords(String queueName) throws SQLException{

		String sql = "select count(id) from "+queueName;


		PreparedStatement stmt;
		ResultSet rs;
		int records = 0;

		stmt = _dbConn.prepareStatement(sql);
		rs = stmt.executeQuery();
		while (rs.next())
		records = rs.getInt(1);
			log.debug("Records in queue  = " + records);
		stmt.close();
	}
	/**
	 * Permette l'esecuzione di una query custom per il filtro delle code.
	 * @param customQuery la query da eseguire sula coda di esportazione transazioni
	 * @throws SQLException eccezione lanciata in caso ci siano stati problemi sulla query sql.
	 */
	public void executeCustomQueryFilter(String customQuery) throws SQLException{

		String per_queue = cfg.getProperty("filterQueue.customQueue",null);
		if (per_queue!=null){
			log.debug("Counting records in "+per_queue+" before filtering...");
			countQueueRecords(per_queue);
		}

		PreparedStatement stmt;

		stmt = _dbConn.prepareStatement(customQuery);
		log.debug("Query for custom filtering ["+customQuery+"]");
		log.debug("Applying filter...");

		if (customQuery.toLowerCase().startsWith("select"))
		stmt.executeQuery();
		else
		stmt.execute();

		stmt.close();

		if (per_queue!=null){
			log.debug("Counting records in "+per_queue+" after filtering...");
			countQueueRecords(per_queue);
		}
	}
}
