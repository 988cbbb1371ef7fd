// Stand-in for the host server's (WSM) object status check: the hr_portal row exists and is enabled.
package axs.wsm.util;

import axs.wsm.data.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class HrPortalStatusUtils
{
	public static boolean checkObjectConfigurator(int id, Logger log)
	{
		try (Connection c = DBManager.getConnection();
				PreparedStatement st = c.prepareStatement("select enabled from hr_portal where id = ?")) {
			st.setInt(1, id);
			ResultSet rs = st.executeQuery();
			if (!rs.next()) {
				if (log != null)
					log.error("HR portal object " + id + " not found");
				return false;
			}
			if (!rs.getBoolean("enabled")) {
				if (log != null)
					log.warn("HR portal object " + id + " is not enabled");
				return false;
			}
			return true;
		}
		catch (Exception e) {
			if (log != null)
				log.error("Cannot check HR portal object " + id, e);
			return false;
		}
	}
}
