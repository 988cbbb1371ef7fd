/*
 * Holds PostgreSQL connection settings read from the configuration: host, database, port, and a
 * user and password that default to empty. dbConnect builds the URL and opens a connection
 * straight through the driver. It returns 0 on success or -1 after appending the failure message,
 * which getErrorMsg returns.
 */
package axs.export;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.postgresql.Driver;

public class PgSqlDatabase
{
	public String getUrl()
	{
		return new StringBuffer().append("jdbc:postgresql://").append(_jdbcHost).append(":").append(_jdbcPort).append("/")
				.append(_jdbcDbName).toString();
	}

	public PgSqlDatabase(GenConfig cfg)
	{
		_drv = new Driver();
		_jdbcHost = cfg.getProperty("dbase.jdbcHost");
		_jdbcDbName = cfg.getProperty("dbase.jdbcDataBase");
		_jdbcPort = cfg.getProperty("dbase.jdbcPort");
		_jdbcUser = cfg.getProperty("dbase.jdbcUserName", "");
		_jdbcPasswd = cfg.getProperty("dbase.jdbcPasswd", "");
		_errMsg = new StringBuffer("");
	}

	public int dbConnect()
	{
		Properties info = new Properties();
		info.setProperty("user", _jdbcUser);
		info.setProperty("password", _jdbcPasswd);
		try
		{
			_dbConn = _drv.connect(getUrl(), info);
		}
		catch (SQLException sqlx)
		{
			// Messages from repeated failures pile up without separators; the buffer is never
			// cleared.
			_errMsg.append(sqlx.getMessage());
			return -1;
		}
		return 0;
	}

	public String getErrorMsg()
	{
		if (_errMsg != null)
			return new String(_errMsg);
		return "";
	}

	public void close()
	{
		if (_dbConn != null)
		{
			try
			{
				_dbConn.close();
			}
			catch (SQLException ign)
			{
			}
		}
		// Cleared even when close throws, so getConnection returns null after any close.
		_dbConn = null;
	}

	public Connection getConnection()
	{
		return _dbConn;
	}

	private String _jdbcHost = null;
	private String _jdbcDbName = null;
	private String _jdbcPort = null;
	private String _jdbcUser = null;
	private String _jdbcPasswd = null;
	private Connection _dbConn = null;
	private Driver _drv = null;
	private StringBuffer _errMsg = null;
}
