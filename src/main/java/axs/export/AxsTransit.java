package axs.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AxsTransit extends TransitInterface
{
	private Logger _log = Logger.getLogger("axs.export.Export");

	/**
	 * Costruttore senza parametri.
	 */
	public AxsTransit()
	{
	}

	/**
	 * Costruttore con parametri.
	 * @param pConfigurator Il parametro di configurazione.
	 */
	public AxsTransit(GenericConfigurator pConfigurator)
	{
		this._cfg = pConfigurator;
	}

	/**
	 * Recupera l'intestazione del Plugin.
	 * 
	 * @return Ritorna un formato Diversi per 
	 * plugin director.
	 */
	public String header()
	{
		return null;
	}
	
	/**
	 * Genera la riga a Partire dal db.
	 * 
	 * @return Ritorna l'elemento Db in una riga.
	 */
	public String export()
	{
		String sep = _cfg.getProperty("transaction.fldseparator", ",");
		StringBuffer tmp = new StringBuffer();
				
		tmp.append(getAsFormattedString("transaction.data.fldtype", _transitType)); tmp.append(sep);
		tmp.append(getAsFormattedString("transaction.data.flddatetime", _eventTimeStamp)); tmp.append(sep);
		if (_terminal != null)
			tmp.append(getAsFormattedString("transaction.data.fldterminal", _terminal));
		else
			tmp.append("");
		tmp.append(sep);
		if (_identifier != null)
			tmp.append(getAsFormattedString("transaction.data.fldidentifier", _identifier));
		else
			tmp.append("");
		
		tmp.append(sep);
		tmp.append(getAsFormattedString("transaction.data.fldtransit", _entry)); tmp.append(sep);
		if (_reason != null)
			tmp.append(getAsFormattedString("transaction.data.fldreason", _reason));
		else
			tmp.append("");
		
		return tmp.toString();
	}
	
	/**
	 * Cast dell'oggetto a stringa.
	 * 
	 * @return Ritorna l'oggetto in stringa.
	 */
	public String toString()
	{
		return new StringBuffer().toString();
	}
	
	/**
	 * True se e` possibile inizializzare l'oggetto.
	 * 
	 * @param inputDati Formato Specifico per dbms lite
	 * 
	 * @return Ritorna true o false se e` possibile inizializzare l'oggetto.
	 */
	public boolean init(String inputDati)
	{
		Vector vRiga = new Vector(Arrays.asList(inputDati.split(";", -1)));
		
		_id = -1;
		_transitType = (String)vRiga.get(0);
	
		String pattern = _cfg.getProperty("transaction.data.flddatetime.format",
				                          "yyyy/MM/dd HH:mm:ss");

		try
		{
			String dateTime = (String)vRiga.get(1);
			_eventTimeStamp = 
				new SimpleDateFormat(pattern).parse(dateTime);
		}
		catch (Exception e)
		{
			_log.error("Impossibile formattare la data con " + pattern, e);
			
			_eventTimeStamp = null;
			return false;
		}

		_terminal = (String)vRiga.get(2);
		_identifier = (String)vRiga.get(3);
		_entry = 
			((String)vRiga.get(4)).compareToIgnoreCase(_cfg.getProperty("transaction.data.fldtransit.true", "1")) == 0;
		return true;
	}

	/**
	 * Inizializzazione transito con formato specifico di Db.
	 * 
	 * @return Ritorna false se si e` potuto inizializzare l'oggetto,
	 * true se il transito non e` valido.
	 */
	public boolean init(ResultSet eachSet)
	{
		try
		{
			_entry    = eachSet.getBoolean(_cfg.getProperty("transaction.data.fldtransit"));
			_eventTimeStamp     = eachSet.getTimestamp(_cfg.getProperty("transaction.data.flddatetime"));
			_id       = eachSet.getInt(_cfg.getProperty("transaction.data.fldkey"));
			_identifier   = eachSet.getString(_cfg.getProperty("transaction.data.fldidentifier"));
			_terminal       = eachSet.getString(_cfg.getProperty("transaction.data.fldterminal"));
			_transitType     = eachSet.getString(_cfg.getProperty("transaction.data.fldtype"));
			try{
				if(!_cfg.getProperty("transaction.data.fldreason") .equals(""))
					_reason = eachSet.getString(_cfg.getProperty("transaction.data.fldreason"));
				else
					_reason = null;
			}
			catch (Exception exc)
			{
				_reason=null;
			}
		}
		catch (Exception reException)
		{
			_log.warn("Transito non valido.", reException);
			return true;
		}

		return false;
	}
	
	/**
	 * Inserisce il transito con lo statement configurato in "transaction.data.insstmt".
	 * Parametri: 1 tipo, 2 data evento, 3 terminale, 4 identificativo, 5 entrata.
	 *
	 * @return true se l'inserimento e` andato a buon fine.
	 */
	public boolean insertInExportTable(Connection con)
	{
		try
		{
			PreparedStatement insstmt = con.prepareStatement(_cfg.getProperty("transaction.data.insstmt"));
			insstmt.setString(1, _transitType);
			insstmt.setTimestamp(2, new Timestamp(_eventTimeStamp.getTime()));
			insstmt.setString(3, _terminal);
			insstmt.setString(4, _identifier);
			insstmt.setBoolean(5, _entry);
			insstmt.execute();
			insstmt.close();
			return true;
		}
		catch (Exception e)
		{
			_log.error("Impossibile inserire il transito " + _identifier, e);
			return false;
		}
	}

	/**
	 * Genera la chiave del transito.
	 * E` una chiave unica. Viene utilizzata per
	 * verificare che un transito non sia stato gia` inserito.
	 * 
	 * @return Ritorna una chiave unica per il transito.
	 */
	public String getLoopKey() throws Exception
	{
		StringBuffer key = new StringBuffer();
		
		key.append(getIdentifier());
		key.append(dateAsStr());
		
		return key.toString();
	}
}
