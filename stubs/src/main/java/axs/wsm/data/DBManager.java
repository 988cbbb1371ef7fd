// Stand-in for the host server's (WSM) database manager: a new JDBC connection to PostgreSQL
// built from the host's system.properties. The file is named by the system property
// wsm.systemProperties (default config/system.properties).
package axs.wsm.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBManager
{
	public static final String SYSTEM_PROPERTIES = "wsm.systemProperties";

	public static String getSystemPropertiesPath()
	{
		return System.getProperty(SYSTEM_PROPERTIES, "config/system.properties");
	}

	public static Properties getSystemProperties() throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(getSystemPropertiesPath())) {
			p.load(in);
		}
		return p;
	}

	public static Connection getConnection() throws DataException
	{
		try {
			Properties p = getSystemProperties();
			String url = "jdbc:postgresql://" + p.getProperty("database.jdbcHost", "127.0.0.1:5432") + "/"
					+ p.getProperty("database.jdbcDatabase", "test");
			return DriverManager.getConnection(url, p.getProperty("database.userName", "postgres"),
					p.getProperty("database.password", ""));
		}
		catch (IOException | SQLException e) {
			throw new DataException("Cannot connect to the WSM database", e);
		}
	}

	public static boolean isSQLServer()
	{
		return false;
	}

	public static boolean isOracleSQL()
	{
		return false;
	}
}
