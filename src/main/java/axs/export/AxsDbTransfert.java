/*
 * Copies rows from a source table into a table of a destination database and can then flag or
 * delete the copied rows at the source. The caller supplies the source JDBC connection; the
 * destination driver, URL and credentials come from configuration. init loads all settings from
 * the configurator, and executeTransfert first reads the source column list into _metadata, then
 * lets transfert walk the configured select. For each row, duplica (or modifyReasonTransfer when a
 * reason rewrite applies) prepares a parameterized INSERT from that column list plus optional
 * columns fetched by a templated select on the destination. A flow number above zero adds a
 * flow_num filter to the selects and moves exported-marking to a per-flow table. A separate public
 * path builds a site-to-site transit-time map and runs a time-control filter over the selected
 * rows.
 */
package axs.export;

import axs.util.StringUtils;
import axs.wsm.data.DBManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** <p>Title: AxsDbTransfert</p>
 *  <p>Description: Copy records from a source db to a destination db</p>
 */
public class AxsDbTransfert {

  /**
   * Source connection owned by the caller; it is used for reading, for exported updates and
   * deletes, and it is left in auto-commit at the end of a transfer.
   */
  private Connection            _dbSrg      = null;
  /**
   * Table whose columns drive every INSERT; it defaults to the destination table name when
   * dbase.tableName is not set.
   */
  private String                _sourceTableName = null;
  private String                _destTableName   = null;
  private String                _dbType     = null;
  private String                _dbDriverName   = null;
  private String                _dbURL        = null;
  private String                _userName   = null;
  private String                _password   = null;
  /**
   * Source select, already carrying the flow_num condition when flowNumber is above zero.
   */
  private String                _selectStmt = null;
  /**
   * Configured update for single-flow mode; parameter 1 receives the exported boolean and
   * parameter 2 the numeric record id.
   */
  private String                _updateStmt = null;
  /**
   * Run as one plain statement after all rows are copied, and only when flowNumber is zero.
   */
  private String                _deleteStmt = null;
  private String                _defaultDateFmt = null;
  private int flowNumber = 0;
  /**
   * Number of successful rows between explicit destination commits; 0 disables block commits.
   */
  private int                   _sizeBlockTransaction = 0;
  private boolean               _deleteexported = false;
  private boolean               _updateexported = false;
  private String                _managedErrors  = null;

  /**
   * Column descriptors in source order; both the column list and the parameter binding iterate it
   * in the same order, which keeps each placeholder aligned with its value.
   */
  private LinkedList            _metadata = new LinkedList();

  private MyLogger              _log      = null;
  private GenericConfigurator   _cfg      = null;

	/**
	 * Set true when transfert starts and lowered after each processed row or on a read error.
	 */
	private boolean flag=false;
	/**
	 * Either empty or a schema name ending in a dot, so it can be prefixed directly to the
	 * destination table name.
	 */
	private String schemaName=null;
	private HashMap mapTimeFromTo;

	/**
	 * Summary text of the last transfer (counts or error message), read through getResultString.
	 */
	private String resultOnLogEvent=null;
	
	private boolean _retryInsert = false;
	/**
	 * Upper bound on the time-shifted insert attempts after the first insert fails; it defaults to
	 * 1.
	 */
	private int _maxInsertRetry;
	private String _eventTimeStampFormat = null;
	/**
	 * One-based parameter position of the antime column in the last prepared INSERT; it stays -1
	 * until a column with that name is seen.
	 */
	private int timeColumnIndex = -1;

	

	/**
	 * Key "from-to" site ids mapped to a transit time in milliseconds, filled by
	 * getMapWithTimeFromTo.
	 */
	LinkedHashMap timeFromTo = new LinkedHashMap();
  /**
   * Error codes, compared as strings, whose insert failures are skipped and still counted as
   * exported.
   */
  private List managedErrors;
  /**
   * Leaves the logger, configuration and connection null and skips init; executeTransfert then
   * returns false because the source table name is null.
   */
  public AxsDbTransfert() {}
  /**
   * Stores the collaborators before init, since init reads everything through _cfg and needs
   * flowNumber to filter the select.
   */
  public AxsDbTransfert(MyLogger log, GenericConfigurator cfg, Connection dbSrg,int flowNumber) {
    _cfg = cfg;
    _log = log;
    _dbSrg = dbSrg;
    this.flowNumber = flowNumber;
    
    init ();
  }

  /**
   * Reads every setting from the configurator; calling it again reloads them and overwrites values
   * changed through the setters.
   */
  public void init () {
    _destTableName = _cfg.getProperty ("dbase.transfer.tableName", "");
    // Falls back to the destination name just read, so init must set _destTableName first.
    _sourceTableName   = _cfg.getProperty ("dbase.tableName", _destTableName);
    _dbType        = _cfg.getProperty ("dbase.transfer.dbType", "");
    _dbDriverName  = _cfg.getProperty ("dbase.transfer.jdbcDriver", "");
    _dbURL         = _cfg.getProperty ("dbase.transfer.jdbcURL", "");
    _userName      = _cfg.getProperty ("dbase.transfer.jdbcUserName", "");
    _password      = _cfg.getProperty ("dbase.transfer.jdbcPasswd", "");
    _defaultDateFmt= _cfg.getProperty ("dbase.transfer.defaultDateFmt", "{ 'd' ''yyyy-MM-dd'' }");
    _selectStmt    = _cfg.getProperty ("transaction.transfer.selectstmt","");
    _updateStmt    = _cfg.getProperty ("transaction.transfer.updstmt","");
    _deleteStmt    = _cfg.getProperty ("transaction.transfer.delstmt","");
    _sizeBlockTransaction = _cfg.getIntProperty("dbase.transfer.sizeBlockTransaction",0);
    _deleteexported = _cfg.getBoolProperty("transaction.deleteexported",false);
    _updateexported = _cfg.getBoolProperty("transaction.updateexported",false);
    _managedErrors  = _cfg.getProperty("dbase.transfer.managedErrors","");
    
    
    // With schema "hr" and table "T", the insert targets "hr.T"; an empty schema leaves the table
    // name unqualified.
    schemaName=_cfg.getProperty("dbase.transfer.schema","");
  
    if(schemaName.length()!=0)
    	schemaName+=".";

    // Runs after flowNumber is set, so with flow 3 the select gains "flow_num=3".
    _selectStmt = manageFlowNumQuery(_selectStmt);

    // Splits on commas with surrounding whitespace, so "23505 , 1" becomes the entries "23505" and
    // "1".
    String[] ss = _managedErrors.split("\\s*,\\s*");
    managedErrors = new ArrayList();
    for(int i=0; i < ss.length; i++) 
      managedErrors.add(ss[i]);


    // When enabled, a failed insert of a row accepted by HrtbTransit.isBatchTransit is retried
    // with a shifted time value.
    _retryInsert =  _cfg.getBoolProperty("transaction.transfer.retryInsertOnException",false);
   
    _eventTimeStampFormat = _cfg.getProperty("transaction.transfer.eventTimeStampFormat", "yyyy-MM-dd HH:mm:ss.SSS");
	_maxInsertRetry = _cfg.getIntProperty("transaction.transfer.retryInsertOnException.maxInsertRetry",1);

	resultOnLogEvent=null;
	   
  }

  public String getDbType() {
    return _dbType;
  }
  /**
   * The setters only change fields that connectToDestinationDb reads, so they take effect when
   * called after construction and before executeTransfert.
   */
  public void setDbType(String dbType) {
    this._dbType = dbType;
  }
  public String getDbDriverName() {
    return _dbDriverName;
  }
  public void setDbDriverName(String dbDriverName) {
    this._dbDriverName = dbDriverName;
  }
  public String getDbURL() {
    return _dbURL;
  }
  public void setDbURL(String dbURL) {
    this._dbURL = dbURL;
  }
  public int getSizeBlockTransaction() {
    return _sizeBlockTransaction;
  }
  public void setSizeBlockTransaction(int sizeBlockTransaction) {
    this._sizeBlockTransaction = sizeBlockTransaction;
  }
  public String getUserName() {
    return _userName;
  }
  public void setUserName(String userName) {
    this._userName = userName;
  }
  public String getPassword() {
    return _password;
  }
  public void setPassword(String password) {
    this._password = password;
  }

  /**
   * Returns false without touching any database when the source table name is empty or no source
   * connection was given; otherwise metadata must load before the transfer runs.
   */
  public boolean executeTransfert(long timeBack) {
    boolean retCode = false;
    if ((_sourceTableName != null) && (_sourceTableName.length() != 0) && (_dbSrg != null)) {
      retCode = getMetadati(_dbSrg);
      if(retCode)
        retCode = transfert(_dbSrg, timeBack);
    }
    

    return retCode;
  }
  
  /**
   * Opens a new destination connection on each call after loading the driver class by name; any
   * failure is logged and yields null, which transfert treats as a failed transfer.
   */
  private Connection connectToDestinationDb() {

    Connection newDbDest = null;
    try {
      Class.forName(_dbDriverName);
      _log.debug("Trying to connect with destination database...");
      _log.debug("DB URL: "+_dbURL);
      newDbDest = DriverManager.getConnection(_dbURL, _userName, _password);
      _log.debug("Connection established with destination database: " + _dbURL + " : " + _userName);
    } catch (ClassNotFoundException e) { 
      _log.error("Exception during connection with destination database ", e);
    } catch (SQLException e) {
      _log.error("Exception during connection with destination database ", e);
    }
    return newDbDest;
  }
  

  

  /**
   * Fills _metadata from the driver catalog, with no catalog or schema restriction, and falls back
   * to reading a query's result-set metadata when the catalog returns no rows for the table.
   */
  private boolean getMetadati(Connection dbc) {

    boolean retCode = false;
    try {
      _log.debug("Reading metadata from table : " + _sourceTableName);

      DatabaseMetaData dbm = dbc.getMetaData();
      ResultSet rs = dbm.getColumns(null,null,_sourceTableName,null);

      _log.debug("Driver Name: " + dbm.getDriverName());
      _log.debug("Driver Version: " + dbm.getDriverVersion());

      int nCol = 0;
      
      while (rs.next()) {
        nCol++;
        String colName = rs.getString("COLUMN_NAME");
        String typeName   = rs.getString("TYPE_NAME");
        String dataType   = rs.getString("DATA_TYPE");
        String colSize    = rs.getString("COLUMN_SIZE");
        // The EXPORTED column is compared trimmed and upper-cased and left out, so it is never
        // copied to the destination.
        if(!colName.trim().toUpperCase().equals("EXPORTED")) {
          _metadata.add(new Column(colName.trim(),typeName,dataType,colSize));
          _log.debug("   Column = " + colName + ", type = " + typeName + "(" + dataType + "), size = " + colSize);
        }
      }
      rs.close();
      retCode = true;
     
      // nCol counts every catalog row, including an EXPORTED one, so the fallback runs only when
      // the catalog returned nothing at all.
      if(nCol==0) {
        _log.debug("Can't retriving metadata. RETRY.");
        retCode = getMetadatiFromRecordset(dbc);
      }

    } catch (SQLException e) {
      _log.error("Exception while reading metadata from table " + _sourceTableName, e);
    }
    
    return retCode;

  }
  
	/**
	 * Gets the column list from the metadata of a full select on the source table, skipping
	 * EXPORTED the same way as the catalog path.
	 */
	private boolean getMetadatiFromRecordset(Connection dbc) {

		boolean retCode = false;
		try {
			_log.debug("Reading metadata from recordset : Select * from " + _sourceTableName);

			Statement s = dbc.createStatement();
			ResultSet rs = s.executeQuery("select * from " + _sourceTableName);

			ResultSetMetaData rsmd = rs.getMetaData();
			int nCol = rsmd.getColumnCount();
			_log.debug("totale colonne: " + Integer.toString(nCol));

			for (int colonna = 1; colonna <= nCol; colonna++) {

				String colName = rsmd.getColumnName(colonna);
				String typeName = rsmd.getColumnTypeName(colonna);
				// Keeps the java.sql.Types code as decimal text, the same form the catalog's
				// DATA_TYPE gives, because the inserts parse it back for setObject.
				String dataType = Integer.toString(rsmd.getColumnType(colonna));
				String colSize = Integer.toString(rsmd.getColumnDisplaySize(colonna));

				if (!colName.trim().toUpperCase().equals("EXPORTED")) {
					_metadata.add(new Column(colName.trim(), typeName, dataType, colSize));
					_log.debug("   Column(" + Integer.toString(colonna) + ") = " + colName + ", type = " + typeName + "("
							+ dataType + "), size = " + colSize);
				}
			}
			rs.close();
			s.close();
			retCode = true;

		} catch (SQLException e) {
			_log.error("Exception while reading metadata recordset from table " + _sourceTableName, e);
		}

		return retCode;

	}
  

  /**
   * Marks one source record as exported and commits on the source at once, so each copied row is
   * flagged independently of the destination commits.
   */
  private boolean updateExported(String recordId, boolean exportedValue) {
    boolean retCode = false;
    // Flow 0 uses the configured update; any other flow writes to export_transaction_flows, keyed
    // by flow and transaction id.
    if (flowNumber == 0) {
    	_log.debug("Update exported field for record " + recordId + " on source database");
    	if (recordId.trim().length() != 0) {
    		String sqlStm =_updateStmt;
    		try {
    			_dbSrg.setAutoCommit(false);
    			PreparedStatement pstm = _dbSrg.prepareStatement(sqlStm);
    			pstm.setBoolean(1,exportedValue);
    			// recordId must be a numeric record id. Integer.parseInt throws
    			// NumberFormatException for anything else, and only SQLException is caught here.
    			pstm.setInt(2,Integer.parseInt(recordId));
    			pstm.execute();
			pstm.close();
    			_dbSrg.commit();
    			retCode = true;
    		} catch (SQLException e) {
    			_log.error("Exception while executing statement : " + sqlStm, e);
    		}
    	}

    } else {
    	
    	_log.debug("Update exported multi-flow for record " + recordId + " on folw num: "+flowNumber+" on source database");
    	if (recordId.trim().length() != 0) {
    		// The exported = false condition touches only rows not yet exported for this flow; a
    		// repeated call matches nothing and still returns true, since the update count is not
    		// checked.
    		String sqlStm ="UPDATE export_transaction_flows SET exported = ?, elaboration_date = ? WHERE flow_num = ? AND exported = ? AND trans_id = ?";
    		PreparedStatement pstm = null;
    		
			try {
				_dbSrg.setAutoCommit(false);

				pstm = _dbSrg.prepareStatement(sqlStm);
				Timestamp es = new Timestamp(System.currentTimeMillis());
				// SQL Server and Oracle receive 1 and 0 as integers, while other databases receive
				// booleans for the exported flag.
				if (!DBManager.isSQLServer() && !DBManager.isOracleSQL()) {
					pstm.setBoolean(1, true);
					pstm.setTimestamp(2, es);
					pstm.setInt(3, flowNumber);
					pstm.setBoolean(4, false);
					pstm.setInt(5, Integer.parseInt(recordId));
					pstm.executeUpdate();
				} else {
					pstm.setInt(1, 1);
					pstm.setTimestamp(2, es);
					pstm.setInt(3, flowNumber);
					pstm.setInt(4, 0);
					pstm.setInt(5, Integer.parseInt(recordId));
					pstm.executeUpdate();
				}
				_log.debug("Updated record with trans id = " +Integer.parseInt(recordId));
				pstm.close();
				_dbSrg.commit();
				retCode = true;
			} catch (SQLException e) {
				_log.error("Exception while executing statement : " + sqlStm, e);
			}
			
    	}
    }
    return retCode;
  }
  /**
   * In multi-flow mode it does nothing and reports success, so only flow 0 deletes exported rows
   * from the source.
   */
  private boolean deleteExported() {
    boolean retCode = false;
    if(flowNumber==0) {
    _log.debug("Delete of record exported from source database");
    String sqlStm = _deleteStmt;
    try {
      _dbSrg.setAutoCommit(false);
      Statement stm = _dbSrg.createStatement();
      stm.execute(sqlStm);
      stm.close();
      _dbSrg.commit();
      retCode = true;
    } catch (SQLException e) {
      _log.error("Exception while executing statement : " + sqlStm, e);
    } } else
    	retCode=true;
    return retCode;
  }

  /*ricostruisco le justif vado a sostituire nel db di destinazione*/
  private boolean modifyReasonTransfer(Connection dbcDest, ResultSet rs, String reasonColumn, String value) {
	  
	    // Copies one row like duplica but puts the supplied value in the column named by
	    // reasonColumn (matched ignoring case) instead of the source value.
	    boolean retCode = false;
	    boolean first = true;
	    Iterator i = _metadata.iterator();

		String insertStm = "INSERT INTO " + schemaName+ _destTableName + " (MY_COL) VALUES (MY_VAL)";
		String columnList = "";
		String valueList = "";
		String recIdentify = "";

		// With "yes" (the default) every metadata column is inserted; otherwise ID, FLOW_NUM and
		// the names in notAddCustomColumns are left out of both the column list and the bindings.
		boolean explicitExportColumns = _cfg.getProperty("transaction.custombean.fldkey.export", "yes").equalsIgnoreCase("yes");

		/*ADD CUSTOM COLUMNS vengono aggiunte delle colonne del missdb al stmt di insersione */
		boolean addCustomColumns=_cfg.getBoolProperty("transaction.transfer.addCustomColums.enabled", false);
    String  stmCustomColumns=null;
    StringParser sparser= null;
    PreparedStatement pstmtCustomColumns = null ;
    String notAddCustomColumns = null;
    String tNotAddCustomColumns [] = null;
    notAddCustomColumns=_cfg.getProperty("transaction.transfer.addCustomColums.notAddCustomColumns");
    if(notAddCustomColumns!=null)
    tNotAddCustomColumns= notAddCustomColumns.split(",");
    // The custom select is parsed so that each ${name} placeholder becomes a parameter filled from
    // the source column of the same name.
    if(addCustomColumns){
      stmCustomColumns = _cfg.getProperty("transaction.transfer.addCustomColumns.selectstmt");
      
    	sparser = new StringParser(stmCustomColumns);
      try {
			pstmtCustomColumns = dbcDest.prepareStatement(sparser.getStatement());
		} catch (SQLException e1) {
			e1.printStackTrace();
			// As when the custom select fails to run: the row is copied without its columns.
			addCustomColumns = false;
		}
     
    }
    /*custom column*/
    List customParameterNames =null;
    if(addCustomColumns)
      customParameterNames = sparser.getParameterList();
    while (i.hasNext()) {
      Column column = (Column) i.next();
  		// Builds "C1,C2" and "?,?" in step; the first flag keeps the separator off the first
  		// included column.
  		if (explicitExportColumns) {
  			columnList = columnList + (!first ? "," : "") + column._columnName;
  			valueList = valueList + (!first ? "," : "") + "?";
  			first = false;
  		} else {
  			if (!(column._columnName.equalsIgnoreCase("ID") || 
  							column._columnName.equalsIgnoreCase("FLOW_NUM") || 
  							containsIgnoreCase(tNotAddCustomColumns, column._columnName))) {
  				columnList = columnList + (!first ? "," : "") + column._columnName;
  				valueList = valueList + (!first ? "," : "") + "?";
  				first = false;
  			}
  		}
      // Every placeholder whose name equals this column, ignoring case, gets the column's value,
      // so a name used twice is bound at both positions.
      if(addCustomColumns){
        try {
          Object obj = rs.getObject(column._columnName);
          for(int idx=0; idx< customParameterNames.size(); idx++)
                if(((String)customParameterNames.get(idx)).equalsIgnoreCase(column._columnName)){
                    pstmtCustomColumns.setObject(idx+1,obj,Integer.parseInt(column._dataType));
                }
          
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    /*fine aggiunta metadati*/
    List listCustomColumns= new ArrayList();
    List listCustomValue=new ArrayList();
    // Runs the custom select on the destination connection and uses only its first row; each
    // result column is appended after the source columns, and with no row nothing is added.
    if(addCustomColumns){
      try {
        _log.debug("Executing query "+ pstmtCustomColumns.toString());
       ResultSet rsc = pstmtCustomColumns.executeQuery();
     	ResultSetMetaData rsmdc = rsc.getMetaData();
      int nCol = rsmdc.getColumnCount();
      Column c=null;
      if (rsc.next()){
        _log.debug("Reading of metadata from select "+ pstmtCustomColumns.toString());
        for (int colonna = 1; colonna <= nCol; colonna++) {
          String colName = rsmdc.getColumnLabel(colonna);
          String typeName = rsmdc.getColumnTypeName(colonna);
          String dataType = Integer.toString(rsmdc.getColumnType(colonna));
          Object customValue = rsc.getObject(colonna);
          c= new Column(colName,typeName,dataType,"");
          columnList+= ","+ colName;
          valueList += ",?";
          listCustomColumns.add(c);
          listCustomValue.add(customValue);
          _log.debug("   Column = " + colName + ", type = " + typeName+ "(" + dataType + ")");
        }
      }
    } catch (SQLException e) { 
     e.printStackTrace();
   } finally {
     // Closing the custom statement closes its result set too.
     try {
       pstmtCustomColumns.close();
     } catch (SQLException e) {
       e.printStackTrace();
     }
   }
    }  
       // Substitutes the two markers in the INSERT template; replaceAll treats the replacement
       // text as a pattern replacement, so the column list is used as given.
       insertStm = insertStm.replaceAll("MY_COL", columnList);
  		insertStm = insertStm.replaceAll("MY_VAL", valueList);

      try {
			PreparedStatement pstm = dbcDest.prepareStatement(insertStm);

			// Second pass over the same metadata; colonna advances only for included columns,
			// matching the placeholders built above.
			i = _metadata.iterator();
			Object val = null;
			int colonna = 1;

			while (i.hasNext()) {
				Column column = (Column) i.next();
				// memorizzo l'indice della colonna antime, usato nel retry dell'inserimento
				if (column._columnName.equalsIgnoreCase("antime")) {
					timeColumnIndex = colonna;
				}
				// Only the matching column takes the new reason; all others are read from the
				// current source row by name.
				if (column._columnName.equalsIgnoreCase(reasonColumn)) {
					val = value;
				} else {
					val = rs.getObject(column._columnName);
				}
				
				// The row's id is read again for every column; it only names the record in logs
				// and in updateExported.
				recIdentify = Integer.toString(rs.getInt("id"));
				if (explicitExportColumns) {
					pstm.setObject(colonna, val, Integer.parseInt(column._dataType));
					colonna++;
				} else {
					if (!(column._columnName.equalsIgnoreCase("ID") || column._columnName.equalsIgnoreCase("FLOW_NUM")
							|| containsIgnoreCase(tNotAddCustomColumns, column._columnName))) {
						pstm.setObject(colonna, val, Integer.parseInt(column._dataType));
						colonna++;
					}
				}
			}
			
			// Custom values are bound after all source columns, in the order the custom select
			// returned them.
			if (addCustomColumns) {
				Iterator k = listCustomColumns.iterator();
				int x = 0;
				while (k.hasNext()) {
					Column kcolumn = (Column) k.next();
					pstm.setObject(colonna, listCustomValue.get(x++),
							Integer.parseInt(kcolumn._dataType));
					colonna++;
				}
			}
			_log.debug("Insert of record with id = " + recIdentify);
			_log.debug(pstm.toString());

			try {
				pstm.execute();
			} catch (SQLException e) {
				// The retry path applies only when retries are enabled and
				// HrtbTransit.isBatchTransit accepts the row; any other failure falls through to
				// the managed-error check.
				if (_retryInsert && HrtbTransit.isBatchTransit(rs, _eventTimeStampFormat, _maxInsertRetry, _log)) {

					_log.debug("Inserimento non riuscito: " + e.getMessage());
					boolean isInsert = false;
					int iteration = 0;

					_log.debug("Transazione Batch: aggiungo un secondo e reinvio.");

					// Each attempt rebinds the antime parameter with HrtbTransit.addSecond for the
					// attempt number and re-executes; with maxInsertRetry 3, attempts 1, 2 and 3
					// are tried, and after the third failure the method returns false.
					while (iteration < _maxInsertRetry && isInsert == false) {

						try {

							iteration++;
							String newTimeFormated = HrtbTransit.addSecond(rs, _eventTimeStampFormat, _log, iteration);
							pstm.setObject(timeColumnIndex, newTimeFormated);
							_log.debug(
									"Aggiunto un secondo all'ora della timbratura. Nuova ora timbratura da inserire = "
											+ newTimeFormated);
							_log.debug(pstm.toString());

							pstm.execute();
							isInsert = true;
							pstm.close();

							retCode = true;
							if (_updateexported)
								retCode = updateExported(recIdentify, true);

							return retCode;

						} catch (Exception e1) {

							if (iteration >= _maxInsertRetry) {
								_log.error("Exception during insert of record with ID = " + recIdentify);
								_log.error(" - Error code : " + e.getErrorCode() + " " + e.getSQLState() + " "
										+ e.getMessage());
								pstm.close();
								return false;
							} else {
								_log.debug("Eccezione durante il tentativo numero " + iteration
										+ " di inserimento forzato." + e.getMessage());
							}
						}
					}
				} else {

					// A code listed in managedErrors lets the method go on to close the statement,
					// report success and mark the row exported although nothing was inserted.
					_log.error("Exception during insert of record with ID = " + recIdentify);
					_log.error(" - Error code : " + e.getErrorCode() + " " + e.getSQLState() + " " + e.getMessage());
					// A managed error is skipped and the record set as exported, as in duplica.
					if (!ignoreException(e)) {
						pstm.close();
						return false;
					}
					_log.error("Exception ignored: set record as exported");
				}
			}

			// Reached after a plain success or an ignored managed error; both count as a copied
			// row for transfert.
			pstm.close();
			retCode = true;
		} catch (SQLException e1) {
			_log.error("Exception during insert of record with ID = " + recIdentify);
			_log.error(" - Error code : " + e1.getErrorCode() + " " + e1.getSQLState() + " " + e1.getMessage());
			retCode = false;

			return false;
		}

      // The result becomes that of the exported update, so a failed update makes the row count as
      // an error even though the insert succeeded.
      if(_updateexported) {
        retCode = updateExported(recIdentify,true);
      }

    return retCode;
  }
  
  /* Il metodo duplica i record che vengono inseriti nel missionDB*/
  private boolean duplica(Connection dbcDest, ResultSet rs) {
    // Inserts one source row into the destination table with each column's own value, plus any
    // custom columns, then marks the row exported when configured; it returns false when the
    // insert fails with an error that is not managed.
    boolean retCode = false;
    boolean first = true;
    Iterator i = _metadata.iterator();

		String insertStm = "INSERT INTO " + schemaName + _destTableName + " (MY_COL) VALUES (MY_VAL)";
		String columnList = "";
		String valueList = "";
		String recIdentify = "";

		boolean explicitExportColumns = _cfg.getProperty("transaction.custombean.fldkey.export", "yes")
				.equalsIgnoreCase("yes");

		/*ADD CUSTOM COLUMNS vengono aggiunte delle colonne del missdb al stmt di insersione */
    boolean addCustomColumns=_cfg.getBoolProperty("transaction.transfer.addCustomColums.enabled", false);
    String  stmCustomColumns=null;
    StringParser sparser= null;
    PreparedStatement pstmtCustomColumns = null ;
    String notAddCustomColumns = null;
    String tNotAddCustomColumns [] = null;
    notAddCustomColumns=_cfg.getProperty("transaction.transfer.addCustomColums.notAddCustomColumns");
    if(notAddCustomColumns!=null)
    tNotAddCustomColumns= notAddCustomColumns.split(",");
    if(addCustomColumns){
      stmCustomColumns = _cfg.getProperty("transaction.transfer.addCustomColumns.selectstmt");
      
    	sparser = new StringParser(stmCustomColumns);
      try {
			pstmtCustomColumns = dbcDest.prepareStatement(sparser.getStatement());
		} catch (SQLException e1) {
			e1.printStackTrace();
			// As when the custom select fails to run: the row is copied without its columns.
			addCustomColumns = false;
		}
     
    }
    /*custom column*/
    List customParameterNames =null;
    if(addCustomColumns)
      customParameterNames = sparser.getParameterList();
    while (i.hasNext()) {
      Column column = (Column) i.next();
  		if (explicitExportColumns) {
  			columnList = columnList + (!first ? "," : "") + column._columnName;
  			valueList = valueList + (!first ? "," : "") + "?";
  			first = false;
  		} else {
  			if (!(column._columnName.equalsIgnoreCase("ID") || column._columnName.equalsIgnoreCase("FLOW_NUM")|| 
  						containsIgnoreCase(tNotAddCustomColumns, column._columnName))) {
  				columnList = columnList + (!first ? "," : "") + column._columnName;
  				valueList = valueList + (!first ? "," : "") + "?";
  				first = false;
  			}
  		}
      if (addCustomColumns) {
			try {
				Object obj = rs.getObject(column._columnName);
				for (int idx = 0; idx < customParameterNames.size(); idx++)
					if (((String) customParameterNames.get(idx)).equalsIgnoreCase(column._columnName)) {
						pstmtCustomColumns.setObject(idx + 1, obj, Integer.parseInt(column._dataType));
					}
			} catch (SQLException e) {
				_log.error(e);
			}
		}
    }
    /*fine aggiunta metadati*/
    List listCustomColumns= new ArrayList();
    List listCustomValue=new ArrayList();
    if(addCustomColumns){
      try {
        _log.debug("executing query "+ pstmtCustomColumns.toString());
       ResultSet rsc = pstmtCustomColumns.executeQuery();
     	ResultSetMetaData rsmdc = rsc.getMetaData();
      int nCol = rsmdc.getColumnCount();
      Column c=null;
      if (rsc.next()){
        _log.debug("Reading metadata from select "+ pstmtCustomColumns.toString());
        for (int colonna = 1; colonna <= nCol; colonna++) {
          String colName = rsmdc.getColumnLabel(colonna);
          String typeName = rsmdc.getColumnTypeName(colonna);
          String dataType = Integer.toString(rsmdc.getColumnType(colonna));
          Object customValue = rsc.getObject(colonna);
          c= new Column(colName,typeName,dataType,"");
          columnList+= ","+ colName;
          valueList += ",?";
          listCustomColumns.add(c);
          listCustomValue.add(customValue);
          _log.debug("   Column = " + colName + ", type = " + typeName+ "(" + dataType + ")");
        }
      }
    } catch (SQLException e) { 
     _log.error(e);
   } finally {
     // Closing the custom statement closes its result set too.
     try {
       pstmtCustomColumns.close();
     } catch (SQLException e) {
       _log.error(e);
     }
   }
  }
    
		insertStm = insertStm.replaceAll("MY_COL", columnList);
		insertStm = insertStm.replaceAll("MY_VAL", valueList);

		// Keeps the bound values in order so the insert can be logged when the statement's text
		// does not show them.
		ArrayList insertedValues = new ArrayList();
		try {
			_log.debug("Prepare statement: " + insertStm.toString());
			PreparedStatement pstm = dbcDest.prepareStatement(insertStm);
			i = _metadata.iterator();
			// An empty column list is only logged; the insert still gets prepared with empty
			// column and value lists.
			if (_metadata.size() <= 0) {
				_log.error("_metadata size = " + _metadata.size() + "!");
			}

			int colonna = 1;
			Object val = null;
			while (i.hasNext()) {
				Column column = (Column) i.next();

				// memorizzo l'indice della colonna antime, usato nel retry dell'inserimento
				if (column._columnName.equalsIgnoreCase("antime")) {
					// Remembers the parameter position of the antime column for the insert retry;
					// modifyReasonTransfer records it the same way.
					timeColumnIndex = colonna;
				}
				val = rs.getObject(column._columnName);

				_log.debug("column: " + column._columnName.toString());
				recIdentify = Integer.toString(rs.getInt("id"));

				if (explicitExportColumns) {
					pstm.setObject(colonna, val, Integer.parseInt(column._dataType));
					colonna++;
					insertedValues.add(val);
				} else {
					if (!(column._columnName.equalsIgnoreCase("ID") || column._columnName.equalsIgnoreCase("FLOW_NUM")
							|| containsIgnoreCase(tNotAddCustomColumns, column._columnName))) {
						pstm.setObject(colonna, val, Integer.parseInt(column._dataType));
						colonna++;
						insertedValues.add(val);
					}
				}
			}

			if (addCustomColumns) {
				Iterator k = listCustomColumns.iterator();
				int x = 0;
				while (k.hasNext()) {
					Column kcolumn = (Column) k.next();
					pstm.setObject(colonna, listCustomValue.get(x++), Integer.parseInt(kcolumn._dataType));
					colonna++;
				}
			}

			_log.debug("Insert of instance with id = " + recIdentify);
			_log.debug(pstm.toString());

			// Some drivers print the SQL in toString and others do not; in the second case the
			// template and the values are logged, for example "(5,A)".
			if (pstm.toString().indexOf("insert") < 0 && pstm.toString().indexOf("INSERT") < 0) {
				_log.debug("Statement string: " + insertStm);
				String insValue = "(";
				for (int x = 0; x < insertedValues.size(); x++) {
					insValue += insertedValues.get(x);
					if (x != insertedValues.size() - 1)
						insValue += ",";
				}
				insValue += ")";
				_log.debug("where values are " + insValue);
			}

			try {
				// From here on the failure handling matches modifyReasonTransfer: time-shifted
				// retries for accepted rows, otherwise skip when the error is managed.
				pstm.execute();
			} catch (SQLException e) {
				// FUNZIONALITA' RETRY INSERT
				if (_retryInsert && HrtbTransit.isBatchTransit(rs, _eventTimeStampFormat, _maxInsertRetry, _log)) {

					_log.debug("Inserimento non riuscito: " + e.getMessage());
					boolean isInsert = false;
					int iteration = 0;

					_log.debug("Transazione Batch: aggiungo un secondo e reinvio.");

					while (iteration < _maxInsertRetry && isInsert == false) {

						try {

							iteration++;
							String newTimeFormated = HrtbTransit.addSecond(rs, _eventTimeStampFormat, _log, iteration);
							pstm.setObject(timeColumnIndex, newTimeFormated);
							_log.debug(
									"Aggiunto un secondo all'ora della timbratura. Nuova ora timbratura da inserire = "
											+ newTimeFormated);
							_log.debug(pstm.toString());

							pstm.execute();
							isInsert = true;
							pstm.close();

							retCode = true;
							if (_updateexported)
								retCode = updateExported(recIdentify, true);

							return retCode;

						} catch (Exception e1) {

							if (iteration >= _maxInsertRetry) {
								_log.error("Eccezione durante l'esecuzione della INSERT istanza con ID = "
										+ recIdentify);
								_log.error(
										" - Error code : " + e.getErrorCode() + " " + e.getSQLState() + " " + e.getMessage());
								pstm.close();
								return false;
							} else {
								_log.debug("Eccezione durante il tentativo numero " + iteration
										+ " di inserimento forzato." + e.getMessage());
							}
						}
					}
				} else {

					_log.error("Exception during insert of record with ID = " + recIdentify);
					_log.error(" - Error code : " + e.getErrorCode() + " " + e.getSQLState() + " " + e.getMessage());

					// solo se consentito forziamo l'esportato a true (skippiamo)
					if (!ignoreException(e)) {
						pstm.close();
						return false;
					} else {
						_log.error("Exception ignored: set record as exported");
					}
				}
			}

			// The statement is closed before the exported update, which runs on the source
			// connection.
			pstm.close();

			retCode = true;
		} catch (SQLException e1) {
			_log.error("Exception during insert of record with ID = " + recIdentify);
			_log.error(" - Error code : " + e1.getErrorCode() + " " + e1.getSQLState() + " " + e1.getMessage());
			retCode = false;

			return false;
		}

    // As in modifyReasonTransfer, a failed exported update turns the row's result into false.
    if(_updateexported) {
        retCode = updateExported(recIdentify,true);
    }
    
    return retCode;
  }

  /**
   * Picks the code to compare by database type: SQLState for POSTGRES, vendor error code for
   * ORACLE and MSQL, and "0" for any other type; the error is skipped only if that text is listed
   * in managedErrors.
   */
  private boolean ignoreException(SQLException e) {
    boolean retCode = false;
    try {
      String code = "0";
      if      (_dbType.equals("POSTGRES")) code = e.getSQLState();
      else if (_dbType.equals("ORACLE"   )) code = Integer.toString(e.getErrorCode());
      else if (_dbType.equals("MSQL"     )) code = Integer.toString(e.getErrorCode());
      if(managedErrors.contains(code))
        retCode = true;
    } catch(Exception ex) {
      _log.error("ignoreException - " + ex.toString());
    }
    return retCode;
  }

  /**
   * Returns false for a null array; on each element checked it also trims the entry in place, so
   * the caller's array ends up holding trimmed names.
   */
  private boolean containsIgnoreCase(String [] l, String elem) {
    boolean retCode = false;
    if(l == null) return false;
    for(int i=0; i < l.length; i++) { 
      l[i] = l[i].trim();
      if(l[i].equalsIgnoreCase(elem))
        return true;
    }
    return retCode;
  }
  
  /**
   * Parses "yyyy-MM-dd HH:mm:ss" and subtracts four hours, so "2020-01-01 10:00:00" gives 06:00;
   * on a parse error it logs and returns the zero-millisecond timestamp.
   */
  private Timestamp getDateLimit(String currentTs){
	long currentTsMills=0;
	try{
		SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date today= formatter.parse(currentTs);
		currentTsMills= today.getTime();
		//4 ore in millisecond
		long rifInMill= 4*3600*1000;
		return new Timestamp(currentTsMills -  rifInMill );
			
	}catch(Exception e){
		_log.error("Eccezione durante l'elaborazione del limite temporale per la ricerca di TP",e);
	}
	return new Timestamp(currentTsMills);
  }

  /**
   * Runs an optional statement on the destination before any row is read; returning false makes
   * transfert skip the row loop entirely.
   */
  private boolean preTransferOperation( Connection dbcDest) {
    String strPreStmt = _cfg.getProperty("transaction.data.preTransferStm","");

    try {
      if((strPreStmt != null) && (strPreStmt.length() > 0)) {
        _log.info("Executing pre-Transfer query : " + strPreStmt);
        Statement stmt = dbcDest.createStatement();
        stmt.execute(strPreStmt);
        stmt.close();
        _log.debug("Executing done");
      } else {
        _log.debug("No pre-Transfer query");
      }
    } catch(SQLException e) {
      _log.error("Exception while executing preTransfer query", e);
      // The transfer is stopped only if this flag is set; otherwise the error is logged and
      // copying goes ahead.
      if(_cfg.getBoolProperty("transaction.data.preTransfer.onError.exit",false)) {
        _log.debug("Exit from transfer process..");
        return false;
      } else {
        _log.debug("Continue trasfer process");
      }
    }
    return true;
  }
  
  /**
   * Builds the transit-time map, reads the selected rows from the source, and passes each one to
   * TransactionFilter together with the map and the configured policy.
   */
  public boolean applyTransferTimeControlFilterOnTransits() {
	TransactionFilter filter=null;
	mapTimeFromTo = new HashMap();
	try{

		int timeControlPolicy = _cfg.getIntProperty("filter.transfer.time.control.policy", 0);
		mapTimeFromTo = getMapWithTimeFromTo();
		Statement stm = _dbSrg.createStatement();
		String strStm="";
		// When the transfer runs together with the data export, the data select is filtered
		// instead of the transfer select; both get the same flow_num condition.
		if (_cfg.getBoolProperty("transaction.runWithTransfer", false)) {
			strStm = _cfg.getProperty("transaction.data.selectstmt");
		} else {
			strStm = _cfg.getProperty("transaction.transfer.selectstmt");
		}
		strStm=manageFlowNumQuery(strStm);
		ResultSet rs = stm.executeQuery(strStm);
		
		// One filter instance handles all rows, so any state it keeps carries from row to row.
		filter= new TransactionFilter(_log,_cfg,_dbSrg,mapTimeFromTo,timeControlPolicy);
		while (rs.next()) {
			filter.applyTranserTimeControlFilter(rs);
		}
		rs.close();
		stm.close();
			
		
	}catch (SQLException e) { 
		_log.error("Exception while applying the transfer time filter", e);
		return false;
	}
	// Returns false when a SQLException stops the filtering.
	return true;
  }

  /**
   * Runs an optional statement on the destination after the rows are copied; it returns true
   * whether or not the statement fails.
   */
  private boolean postTransferOperation( Connection dbcDest) {
    String strPostStmt = _cfg.getProperty("transaction.data.postTransferStm","");

    try {
      if((strPostStmt != null) && (strPostStmt.length() > 0)) {
        _log.debug("Executing post-Transfer query : " + strPostStmt);
        Statement stmt = dbcDest.createStatement();
        stmt.execute(strPostStmt);
        stmt.close();
        _log.debug("Executing done");
      } else {
        _log.debug("No post-Transfer query");
      }
    } catch(SQLException e) {
      _log.error("Exception while executing post-Transfer query", e);
      return true;
      
    }
    return true;
  }
  
  /**
   * Reads the transit table ordered by minutes, largest first, so the insertion-ordered map
   * iterates from the longest transit down.
   */
  public LinkedHashMap getMapWithTimeFromTo(){
	  String tabName = _cfg.getProperty("transaction.transfer.elabTransactionReasons.transitTableName","site_transit_time");
	  int fromSite=0;
	  int toSite=0;
	  String keyTimeFromTo = "";
	  _log.debug("Popolo la mappa di tempo attraversamento siti/zone ");
	  // The table name comes from configuration and is concatenated into the query text.
	  String query ="select * from " + tabName+" order by minutes desc";
	  _log.debug("query di ritrieving info  "+tabName);
	  long milliSec=0;
	  ResultSet rs=null;
	  PreparedStatement pstmt=null;

		try {

			pstmt = _dbSrg.prepareStatement(query);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// Minutes become milliseconds, so 5 minutes from site 2 to site 7 gives key "2-7"
				// with 300000.
				milliSec = rs.getInt("minutes")*60*1000;
				fromSite=rs.getInt("from_site");
				toSite=rs.getInt("to_site");
				keyTimeFromTo=fromSite+"-"+toSite;
				_log.debug("keyId --> "+keyTimeFromTo+" ,"+milliSec);
				// A repeated key overwrites the earlier value with the smaller minutes that come
				// later; LinkedHashMap keeps the key's first position.
				timeFromTo.put(keyTimeFromTo ,milliSec);
				
			}
		} catch (Exception e) {

			_log.error("Eccezione durante l'export", e);
			e.printStackTrace();
		}finally {
			// chiudo i cursori al database
			try {
				if (pstmt != null) pstmt.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
				_log.warn("Eccezione chiudendo i cursori del database", e);
			}
		}
	  return timeFromTo;
  }
  
  /**
   * Returns true when the row's event_timestamp falls inside the last timeBack milliseconds, which
   * makes transfert skip it; a timeBack of zero or less turns the filter off.
   */
  private boolean applyTimeTransferFilter(long timeBack, ResultSet rs) {

	  try {
		  if (timeBack <= 0) {
			  return false;
		  }
		  // With timeBack 600000 at 12:00, the window starts at 11:50: an event at 11:55 is
		  // skipped and one at 11:40 is copied.
		  long timeWindow = Calendar.getInstance().getTimeInMillis() - timeBack;

		  Timestamp evTs = rs.getTimestamp("event_timestamp");
		  if (evTs.getTime() < timeWindow) {
			  return false;
		  }
		  return true;
	  } catch (SQLException e) {
		  _log.error("Exception while reading records from source DB. time transfer filter ", e);
		  this.setFlag(false);
		  return false;
	  }
  }
  /**
   * Opens the destination, reads the source select, copies each row, commits in blocks, then
   * deletes or resets the source and runs the post statement before closing the destination.
   */
  private boolean transfert(Connection dbSrg, long timeBack) {

	  boolean retCode = false;
	  // The flag stays true until the first row not skipped by the time filter has been handled,
	  // or until a read error lowers it.
	  this.setFlag(true);
	  Connection dbcDest = connectToDestinationDb();
	  int recSrcOk = 0;
	  int recSrcError = 0;
	  if (dbcDest != null) {
		  Statement stm = null;
		  ResultSet rs  = null;
		  int recBlock = 0;
		  try {
			  recBlock = 0;
			  stm = dbSrg.createStatement();
			  _log.debug("Reading records from source DB:" + _selectStmt);
			  rs = stm.executeQuery(_selectStmt);
		  } catch (SQLException e) {
			  _log.error("Exception while Reading records:", e);
			  // Without its records the transfer ends here as failed, and the destination is closed.
			  resultOnLogEvent="Exception while reading records from source DB " + e.getMessage();
			  this.setFlag(false);
			  try {
				  if (stm != null)
					  stm.close();
				  dbcDest.close();
			  } catch (SQLException e1) {
				  _log.error("Exception while closing connection to destination DB", e1);
			  }
			  return false;
		  }
		  try {
			  // Reason processing is created once, lazily, and reused for all rows of this
			  // transfer.
			  boolean elabTrRe = _cfg.getBoolProperty("transaction.transfer.elabTransactionReasons.enabled", false);
			  TransactionReasonElab transactionReason=null;
			  int recCount = 1;
			  if(preTransferOperation(dbcDest)){
				  // Each row is filtered by time, then copied; retCode reflects only the row just
				  // processed.
				  while (rs.next()) {
					  //inizio filtro alle transazioni con TimeBack
					  if(applyTimeTransferFilter(timeBack,rs)){
						  _log.info("Ignoro un transito più recente del windows time back. Id = "+rs.getInt("id"));
						  continue;
					  }
					  if (elabTrRe) {
						  
						  if (transactionReason==null)
								transactionReason = new TransactionReasonElab(_log,_cfg,_dbSrg);
						  transactionReason.elabReason(rs);
						  if (transactionReason.getUpdatedReason()!=null) 
							  retCode=modifyReasonTransfer(dbcDest,rs,"anjustif",transactionReason.getUpdatedReason());
						  else
							  retCode = duplica(dbcDest, rs);

					  } 
					  else 
					  retCode = duplica(dbcDest, rs);
					
					 if (retCode==true) {
						  recBlock++;
						  recSrcOk++;
						  // Commits the destination every _sizeBlockTransaction successful rows.
						  // With 100 and 250 good rows, commits happen after rows 100 and 200, and
						  // the final commit below covers the last 50. With 0, no explicit commit
						  // is made and the connection's own commit mode decides. In auto-commit
						  // (the driver's default) each row is already committed and none is made.
						  if((_sizeBlockTransaction != 0) &&  (recBlock % _sizeBlockTransaction == 0) && !dbcDest.getAutoCommit()) {
							  dbcDest.commit();
							  recBlock = 0;
						  }
					  }
					  else {
						  // Failed rows are counted but do not stop the loop, and nothing already
						  // done for them is rolled back.
						  recSrcError++;
						  _log.debug("Error during record transfer.");
					  }
					  this.setFlag(false);
				  } // while

				  // Commits the partial last block; with block commits off or auto-commit on,
				  // nothing extra is needed.
				  if((recBlock != 0) && (_sizeBlockTransaction != 0) && !dbcDest.getAutoCommit())
					  dbcDest.commit();
			  }//f if preTransferOperation
			  rs.close();
			  stm.close();
			  // The summary is built even when preTransferOperation stopped the loop, in which
			  // case it reports zero exported transactions.
			  resultOnLogEvent="Exported transactions: " + recSrcOk+"\n";
			  resultOnLogEvent+="Errors found: " + recSrcError;
			  _log.info(resultOnLogEvent);


			  // After a delete, the method result is that of the delete rather than of the last
			  // row.
			  if(_deleteexported)
				  retCode = deleteExported();
			  // Back in auto-commit, so what Export runs next on this connection (post-export statement) is kept.
			  _dbSrg.setAutoCommit(true);

			  postTransferOperation(dbcDest);
		  } catch (SQLException e) {
			  // A failure in the loop, the commits or the delete skips the post statement, but the
			  // destination is still closed below.
			  resultOnLogEvent="Exception while reading records from source DB " + String.valueOf(e.getCause());
			  _log.error("Exception while reading records from source DB", e);
			  this.setFlag(false);
			  try {
				  rs.close();
				  stm.close();
			  } catch (SQLException e1) {
				  _log.warn("Exception while closing the source records", e1);
			  }
		  }

		  try {
			  dbcDest.close();
		  } catch (SQLException e) {
			  resultOnLogEvent="Exception while closing connection to destination DB " + String.valueOf(e.getCause());
			  _log.error("Exception while closing connection to destination DB", e);
		  }
	  } else {
		  retCode = false;
	  }

	  // Not an aggregate: it is the outcome of the last copied row or of the delete; with no rows
	  // and no delete it stays false.
	  return retCode;
  }

	/**
	 * Null until transfert sets it, including after a transfer that ended because the destination
	 * connection failed.
	 */
	public String getResultString() {
		return resultOnLogEvent;
	}
	
  /**
   * Describes one column; _dataType holds a java.sql.Types code as decimal text, parsed for each
   * setObject call.
   */
  private class Column {
    public String _columnName;
    public String _typeName;
    public String _dataType;
    public String _columnSize;

    public Column(String columnName, String typeName, String dataType, String columnSize) {
      _columnName = columnName;
      _typeName   = typeName;
      _dataType   = dataType;
      _columnSize = columnSize;
    }
  }
  
/**
 * Turns a select with ${name} placeholders into a JDBC statement and keeps the names in the order
 * they appear.
 */
private class StringParser {
		private final String source;
		private final String expression;
		private final List parameterNames;

		private StringParser(String source) {
			super();
			this.source = source;
			parameterNames = new ArrayList();
			// Matches ${...} whose content has no $, { or }, so "x=${code} and y=${id}" yields the
			// names code and id.
			Matcher m = Pattern.compile("\\$\\{([^\\$\\{\\}]+)\\}").matcher(this.source);
			while (m.find())
				parameterNames.add(m.group(1));
			// replaceAll restarts the matcher, so every placeholder becomes "?" and the example
			// reads "x=? and y=?".
			expression = m.replaceAll("?");
		}

		public String getStatement() {
			return expression;
		}

		public List getParameterList() {
			return Collections.unmodifiableList(parameterNames);
		}
	}
/**
 * With flow 3, "select * from t" becomes "select * from t where flow_num=3", and a query that
 * already contains "where" anywhere gets " and flow_num=3" appended at its end.
 */
private String manageFlowNumQuery(String query) {
	if (flowNumber > 0) {
		_log.debug("Query before getting flow.num " + query);
		String mQuery = "";

		if (StringUtils.isInStringIgnoreCase(query, "where")) {
			mQuery = query + " and flow_num=" + flowNumber;
		} else {
			mQuery = query + " where flow_num=" + flowNumber;
		}
		_log.info("Query after getting flow.num " + mQuery);
		query = mQuery;
	}
	return query;
}
/**
 * Read by callers to see whether transfert started but has not yet handled a row.
 */
public boolean isFlag() {
	return flag;
}
public void setFlag(boolean flag) {
	this.flag = flag;
}
/**
 * Returns the same map instance that getMapWithTimeFromTo fills and returns.
 */
public LinkedHashMap getTimeFromTo() {
	return timeFromTo;
}
public void setTimeFromTo(LinkedHashMap timeFromTo) {
	this.timeFromTo = timeFromTo;
}

}
