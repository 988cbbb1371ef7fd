// Stand-in for the host server's (WSM) criteria runner: the criteria as one parameterized select.
package axs.xatlas;

import axs.wsm.data.DBManager;
import axs.wsm.data.DataException;
import axs.xatlas.criterion.Criteria;
import axs.xatlas.dto.CriteriaResultsDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CriteriaHelper
{
	/** connection: the one to use, or null for a new one (closed afterwards). */
	public static Collection<CriteriaResultsDTO> findByCriteria(Criteria criteria, Connection connection) throws DataException
	{
		Connection c = connection != null ? connection : DBManager.getConnection();
		try (PreparedStatement st = c.prepareStatement(criteria.toSql())) {
			List<Object> params = criteria.getParameters();
			for (int i = 0; i < params.size(); i++)
				st.setObject(i + 1, params.get(i));
			ResultSet rs = st.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			List<CriteriaResultsDTO> rows = new ArrayList<CriteriaResultsDTO>();
			while (rs.next()) {
				Object[] cols = new Object[n];
				for (int i = 0; i < n; i++)
					cols[i] = rs.getObject(i + 1);
				rows.add(new CriteriaResultsDTO(cols));
			}
			return rows;
		}
		catch (SQLException e) {
			throw new DataException("Cannot run " + criteria.toSql(), e);
		}
		finally {
			if (connection == null) {
				try {
					c.close();
				}
				catch (SQLException e) {
					// nothing to do
				}
			}
		}
	}
}
