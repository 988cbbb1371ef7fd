package axs.export;

import axs.wsm.beans.ConfigurationBean;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.DBManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: the host's schema on the PostgreSQL named by wsm.systemProperties, emptied before
 * each test, and small query helpers.
 */
public final class TestDb
{
	private static final String TABLES = "transaction, export_transaction_queue, transaction_exported, export_transaction_flows, "
			+ "site_transit_time, configuration, hr_portal, image, internal_user, external_user, card_format, transit_multi_flow, audit_log";

	private TestDb()
	{
	}

	/** Creates the schema when missing and empties every host table. */
	public static void reset() throws Exception
	{
		String schema = new String(Files.readAllBytes(Paths.get("stubs/wsm-schema.sql")), StandardCharsets.UTF_8);
		try (Connection c = DBManager.getConnection(); Statement st = c.createStatement()) {
			st.execute(schema);
			st.execute("truncate " + TABLES);
		}
	}

	public static int exec(String sql, Object... params) throws Exception
	{
		try (Connection c = DBManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The rows of a select, each as an array of its column values. */
	public static List<Object[]> query(String sql, Object... params) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection c = DBManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** Stores a configuration row, as the host's configuration editor does. */
	public static void storeConfiguration(String name, String tag, String contents)
	{
		DaoAbstractFactory.getContainerfactory().configuration().writeBean(new ConfigurationBean(name, tag, contents));
	}
}
