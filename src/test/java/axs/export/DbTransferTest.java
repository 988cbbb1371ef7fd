/*
 * Tests the database transfer by running ScheduledExport through SchedulerRunner on a stored
 * configuration named TRANSFER. The source rows are performed transactions queued as unexported in
 * transaction_exported. The destination is a second PostgreSQL database whose table
 * dest.hrtb_transit has a unique key on user and antime and a check on siteid, so tests can
 * provoke duplicate and failing inserts. Each test inserts transits, runs the transfer with extra
 * settings, and then checks the summary string, destination columns read in id order, and the
 * exported marks in the source. Later settings override the fixed ones because they are loaded
 * last.
 */
package axs.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.wsm.data.DBManager;
import axs.wsm.scheduler.SchedulerRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The database transfer (ScheduledExport with transaction.runWithTransfer) into a second database. */
class DbTransferTest
{
	/**
	 * These hold the destination database's connection data. destinationDatabase sets them once,
	 * and dest and destColumn use them for every connection.
	 */
	private static String url, user, pwd;

	@BeforeAll
	static void destinationDatabase() throws Exception
	{
		// The destination name is the main database name plus _dest. For example, test becomes
		// test_dest.
		Properties p = DBManager.getSystemProperties();
		String db = p.getProperty("database.jdbcDatabase", "test") + "_dest";
		// pg_database is checked first because the database is created only when it is absent. It
		// is never dropped here, so later runs reuse it.
		try (Connection c = DBManager.getConnection(); PreparedStatement ps = c.prepareStatement("select 1 from pg_database where datname = ?")) {
			ps.setString(1, db);
			if (!ps.executeQuery().next())
				c.createStatement().execute("create database " + db);
		}
		// The URL reuses database.jdbcHost, read as host:port.
		url = "jdbc:postgresql://" + p.getProperty("database.jdbcHost", "127.0.0.1:5432") + "/" + db;
		user = p.getProperty("database.userName", "postgres");
		pwd = p.getProperty("database.password", "");
	}

	@BeforeEach
	void reset() throws Exception
	{
		TestDb.reset();
		// Each test rebuilds schema dest. The unique key on axsdb_userid and antime raises
		// duplicate errors (SQLSTATE 23505), and the check makes any row with siteid 9 or above
		// fail.
		dest("drop schema if exists dest cascade; create schema dest; create table dest.hrtb_transit (id integer, axsdb_userid integer, "
				+ "identifier text, siteid integer, sitename text, event_timestamp timestamp, fltowards integer, anjustif text, "
				+ "antime text, site_code text, unique (axsdb_userid, antime), check (siteid < 9)); create table dest.site_codes (id integer, code text)");
	}

	private static void dest(String sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(url, user, pwd); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** One column of the destination rows, by id. */
	private static List<Object> destColumn(String column) throws Exception
	{
		List<Object> l = new ArrayList<Object>();
		try (Connection c = DriverManager.getConnection(url, user, pwd);
				ResultSet rs = c.createStatement().executeQuery("select " + column + " from dest.hrtb_transit order by id, axsdb_userid")) {
			while (rs.next())
				l.add(rs.getObject(1));
		}
		return l;
	}

	private static String run(String settings) throws Exception
	{
		// The fixed settings read unexported rows from export_transaction_hrtb_view into
		// dest.hrtb_transit and mark them in transaction_exported. The test's settings come last
		// and override same-named keys. The returned string is the run's summary.
		TestDb.storeConfiguration("TRANSFER", "EXPORT_CFG", "transaction.runWithTransfer=true\n"
				+ "dbase.tableName=export_transaction_hrtb_view\ndbase.transfer.schema=dest\ndbase.transfer.tableName=hrtb_transit\n"
				+ "dbase.transfer.dbType=POSTGRES\ndbase.transfer.jdbcDriver=org.postgresql.Driver\ndbase.transfer.jdbcURL=" + url
				+ "\ndbase.transfer.jdbcUserName=" + user + "\ndbase.transfer.jdbcPasswd=" + pwd
				+ "\ntransaction.transfer.selectstmt=select * from export_transaction_hrtb_view where exported = false order by id\n"
				+ "transaction.updateexported=true\ntransaction.transfer.updstmt=update transaction_exported set exported = ? where id = ?\n"
				+ "errorLogFilePath=target\ntimbratureAssentiFilePath=target\n" + settings);
		return SchedulerRunner.run("axs.export.ScheduledExport", "TRANSFER");
	}

	/** A performed transaction (transaction_ta set) queued in transaction_exported. */
	private static void transit(int id, int userId, int site, boolean entry, LocalDateTime at, Integer reason) throws Exception
	{
		// Each transit is stored as performed (transaction_ta is true) and queued as not yet
		// exported.
		TestDb.exec("insert into transaction (id, user_id, site_id, entry, event_timestamp, transaction_ta, reason_code) values (?, ?, ?, ?, ?, true, ?)",
				id, userId, site, entry, at, reason);
		TestDb.exec("insert into transaction_exported values (?, false)", id);
	}

	private static String exported() throws Exception
	{
		StringBuilder s = new StringBuilder();
		for (Object[] r : TestDb.query("select id, exported from transaction_exported order by id"))
			s.append(r[0]).append(Boolean.TRUE.equals(r[1]) ? "x " : "- ");
		return s.toString().trim();
	}

	/**
	 * Base day for timestamps that do not need to be recent. antime is the event's time as HHmmss,
	 * so 8 hours gives 080000.
	 */
	private static final LocalDateTime DAY = LocalDateTime.of(2024, 3, 1, 0, 0);

	@Test
	void copiesMarksDeletesInBlocksWithPreAndPostStatements() throws Exception
	{
		transit(1, 7, 1, false, DAY.plusHours(8), null);
		transit(2, 7, 2, true, DAY.plusHours(9), 12);
		transit(3, 8, 1, true, DAY.plusHours(10), null);
		// Transaction 3 is already marked, so the select skips it.
		TestDb.exec("update transaction_exported set exported = true where id = 3");
		// The pre-transfer statement must remove this stale row.
		dest("insert into dest.hrtb_transit (axsdb_userid, antime) values (99, 'stale')");
		// fldkey.export=no leaves the destination id null. Block size 1 puts each row in its own
		// block.
		String result = run("transaction.custombean.fldkey.export=no\ndbase.transfer.sizeBlockTransaction=1\n"
				+ "transaction.deleteexported=true\ntransaction.transfer.delstmt=delete from transaction_exported where exported = true\n"
				+ "transaction.data.preTransferStm=delete from dest.hrtb_transit\ntransaction.data.postTransferStm=update dest.hrtb_transit set sitename = 'post'");
		// Two rows go across. antime follows the event hours, anjustif carries reason 12, and the
		// post statement sets every sitename. The source queue ends up empty because the delete
		// statement removes all marked rows.
		assertEquals("Exported transactions: 2\nErrors found: 0", result);
		assertEquals("[7, 7]", destColumn("axsdb_userid").toString());
		assertEquals("[null, null]", destColumn("id").toString());
		assertEquals("[080000, 090000]", destColumn("antime").toString());
		assertEquals("[null, 12]", destColumn("anjustif").toString());
		assertEquals("[post, post]", destColumn("sitename").toString());
		assertEquals("", exported());
	}

	@Test
	void flowModeMarksTheFlowRowAndDeletesNothing() throws Exception
	{
		transit(1, 7, 1, false, DAY.plusHours(8), null);
		transit(2, 7, 2, true, DAY.plusHours(9), null);
		// Transaction 1 belongs to flows 1 and 2, and transaction 2 only to flow 2. Flow number 1
		// therefore selects transaction 1 alone.
		TestDb.exec("insert into export_transaction_flows (trans_id, flow_num) values (1, 1), (1, 2), (2, 2)");
		String result = run("transaction.flow.number=1\ntransaction.deleteexported=true\ntransaction.transfer.delstmt=delete from transaction_exported\n"
				+ "transaction.transfer.selectstmt=select v.* from export_transaction_hrtb_view v join export_transaction_flows f on f.trans_id = v.id where not f.exported");
		assertEquals("Exported transactions: 1\nErrors found: 0", result);
		assertEquals("[1]", destColumn("id").toString());
		// Only transaction 1's flow-1 row is marked, and it gets an elaboration date.
		// transaction_exported keeps both ids unmarked, and the delete statement removes nothing.
		assertEquals(1, TestDb.query("select 1 from export_transaction_flows where exported and elaboration_date is not null and trans_id = 1 and flow_num = 1").size());
		assertEquals(1, TestDb.query("select 1 from export_transaction_flows where exported").size());
		assertEquals("1- 2-", exported());
	}

	@Test
	void insertErrorsAreSkippedCountedOrRetriedAndCustomColumnsAdded() throws Exception
	{
		// These rows clash on (axsdb_userid, antime) with transits 1 (user 7 at 080000), 2 (user 8
		// at 090007) and 5 (user 6 at 070305).
		dest("insert into dest.hrtb_transit (axsdb_userid, antime) values (7, '080000'), (8, '090007'), (6, '070305');"
				+ "insert into dest.site_codes values (1, 'NORTH'), (2, 'SOUTH')");
		// Allows five minutes between sites 1 and 2.
		TestDb.exec("insert into site_transit_time values (1, 2, 5)");
		transit(1, 7, 1, true, DAY.plusHours(8), null); // batch transit: retried one second later
		transit(2, 8, 1, true, DAY.plusHours(9).plusSeconds(7), null); // managed duplicate: skipped
		transit(3, 9, 9, true, DAY.plusHours(10), null); // check violation: an error
		transit(4, 6, 1, false, DAY.plusHours(7), null);
		transit(5, 6, 2, true, DAY.plusHours(7).plusSeconds(185), null); // reason path, managed duplicate
		String result = run("dbase.transfer.managedErrors=23505\ntransaction.transfer.retryInsertOnException=true\n"
				+ "transaction.transfer.eventTimeStampFormat=yyyy-MM-dd HH:mm:ss\ntransaction.transfer.elabTransactionReasons.enabled=true\n"
				+ "transaction.transfer.elabTransactionReasons.reason.justified=TRANSFER\ntransaction.transfer.addCustomColums.enabled=true\n"
				+ "transaction.transfer.addCustomColumns.selectstmt=select code as site_code from dest.site_codes where id = ${siteid}");
		// One error is counted: transit 3 has site 9, which breaks the check, so it stays unmarked
		// (3-). The other four are counted as exported.
		assertEquals("Exported transactions: 4\nErrors found: 1", result);
		assertEquals("[1, 4, null, null, null]", destColumn("id").toString());
		// Rows with ids come first: transit 1 moved one second forward to 080001, and transit 4
		// kept 070000. The null-id values are the three pre-existing rows ordered by user.
		assertEquals("[080001, 070000, 070305, 080000, 090007]", destColumn("antime").toString());
		// site_code comes from the custom select with ${siteid} replaced by the row's site, so
		// site 1 gives NORTH.
		assertEquals("[NORTH, NORTH, null, null, null]", destColumn("site_code").toString());
		assertEquals("1x 2x 3- 4x 5x", exported());
	}

	@Test
	void entryReasonIsJustifiedWithinTheSitesTimeAndAnomalyBeyond() throws Exception
	{
		TestDb.exec("insert into site_transit_time values (1, 2, 5)");
		transit(1, 7, 1, false, DAY.plusHours(8), null);
		transit(2, 7, 2, true, DAY.plusHours(8).plusMinutes(5), null); // the bound is inclusive
		transit(3, 8, 1, false, DAY.plusHours(9), null);
		transit(4, 8, 2, true, DAY.plusHours(9).plusSeconds(301), null);
		transit(5, 8, 1, true, DAY.plusHours(10), 12); // has a reason already
		String result = run("transaction.transfer.elabTransactionReasons.enabled=true\n"
				+ "transaction.transfer.elabTransactionReasons.reason.justified=TRANSFER\ntransaction.transfer.elabTransactionReasons.reason.anomaly=ANOMALY");
		assertEquals("Exported transactions: 5\nErrors found: 0", result);
		// An exit from site 1 followed by an entry at site 2 exactly 5 minutes later is TRANSFER.
		// The same pair 301 seconds apart is ANOMALY. Exits get no reason, and the existing reason
		// 12 is kept.
		assertEquals("[null, TRANSFER, null, ANOMALY, 12]", destColumn("anjustif").toString());
	}

	@Test
	void transferTimeFilterMarksAnExitAndTheNextEntryWithinTheSitesTime() throws Exception
	{
		// Timestamps are relative to now because the filter holds back transits inside its time
		// window, as the next test shows.
		LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).minusHours(3);
		TestDb.exec("insert into site_transit_time values (1, 2, 5)");
		transit(1, 7, 1, false, t, null);
		transit(2, 7, 2, true, t.plusMinutes(4), null);
		transit(3, 8, 1, false, t, null);
		transit(4, 8, 2, true, t.plusMinutes(10), null);
		String result = run("filter.transfer.time.control.enabled=true\n"
				+ "transaction.data.selectstmt=select id from transaction_exported where exported = false order by id");
		// User 7's exit and entry four minutes apart are marked exported but not transferred. User
		// 8's pair, ten minutes apart, is transferred.
		assertEquals("Exported transactions: 2\nErrors found: 0", result);
		assertEquals("[3, 4]", destColumn("id").toString());
		assertEquals("1x 2x 3x 4x", exported());
	}

	@Test
	void filterReadsEitherDirectionUpToTheBoundAndTheLargestTimeIsTheWindow() throws Exception
	{
		LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		TestDb.exec("insert into site_transit_time values (1, 2, 5), (3, 4, 20)");
		transit(1, 7, 2, false, t.minusHours(3), null); // from site 2 to site 1: the pair is stored as 1-2
		transit(2, 7, 1, true, t.minusHours(3).plusMinutes(5), null);
		transit(3, 8, 2, false, t.minusHours(2), null);
		transit(4, 8, 1, true, t.minusHours(2).plusSeconds(301), null);
		transit(5, 9, 1, false, t.minusMinutes(10), null); // inside the 20 minutes window
		String settings = "filter.transfer.time.control.enabled=true\n"
				+ "transaction.data.selectstmt=select id from transaction_exported where exported = false order by id";
		// User 7's pair, exactly 5 minutes apart, is filtered, and user 8's pair at 301 seconds is
		// transferred. Transit 5, ten minutes old, stays unmarked because the largest site time,
		// 20 minutes, sets the window.
		assertEquals("Exported transactions: 2\nErrors found: 0", run(settings));
		assertEquals("[3, 4]", destColumn("id").toString());
		assertEquals("1x 2x 3x 4x 5-", exported());
		// With the sites 3-4 time cut to one minute, the window becomes 5 minutes, so transit 5 is
		// now old enough to transfer.
		TestDb.exec("update site_transit_time set minutes = 1 where from_site = 3");
		assertEquals("Exported transactions: 1\nErrors found: 0", run(settings));
		assertEquals("[3, 4, 5]", destColumn("id").toString());
	}

	@Test
	void thePostExportStatementStaysAfterATransferThatMarkedRows() throws Exception
	{
		transit(1, 7, 1, true, DAY.plusHours(8), null);
		// The post-export statement runs after rows have been marked, and it adds one audit_log
		// row.
		assertEquals("Exported transactions: 1\nErrors found: 0", run("transaction.sourceData.postExportStm=insert into audit_log (description) values ('post')"));
		assertEquals("1x", exported());
		assertEquals(1, TestDb.query("select 1 from audit_log where description = 'post'").size());
	}

	@Test
	void aReasonPathRowClashingOnItsTimeIsRetriedAlsoAsTheFirstRowOfTheRun() throws Exception
	{
		// This existing row clashes with transit 2, whose entry falls three minutes after transit
		// 1's exit, at 070300.
		dest("insert into dest.hrtb_transit (axsdb_userid, antime) values (6, '070300')");
		TestDb.exec("insert into site_transit_time values (1, 2, 5)");
		// Transaction 1 is not queued, so transit 2 is the only row of the run and also its first.
		// Transit 1 still serves as the earlier exit for the reason.
		TestDb.exec("insert into transaction (id, user_id, site_id, entry, event_timestamp, transaction_ta) values (1, 6, 1, false, ?, true)", DAY.plusHours(7));
		transit(2, 6, 2, true, DAY.plusHours(7).plusMinutes(3), null);
		String result = run("transaction.transfer.retryInsertOnException=true\ntransaction.transfer.eventTimeStampFormat=yyyy-MM-dd HH:mm:ss\n"
				+ "transaction.transfer.elabTransactionReasons.enabled=true\ntransaction.transfer.elabTransactionReasons.reason.justified=TRANSFER");
		assertEquals("Exported transactions: 1\nErrors found: 0", result);
		// Transit 2 was retried one second later at 070301 with reason TRANSFER, and the
		// pre-existing 070300 row is left unchanged.
		assertEquals("[070301, 070300]", destColumn("antime").toString());
		assertEquals("[TRANSFER, null]", destColumn("anjustif").toString());
		assertEquals("2x", exported());
	}

	@Test
	void aSourceSelectThatFailsEndsTheTransferWithItsError() throws Exception
	{
		transit(1, 7, 1, true, DAY.plusHours(8), null);
		// Selecting from a missing view ends the run with the read error text, and no row is
		// marked.
		String result = run("transaction.transfer.selectstmt=select * from no_such_view");
		assertTrue(result.startsWith("Exception while reading records from source DB"), result);
		assertEquals("1-", exported());
	}

	@Test
	void anEmptySchemaLeavesTheTableNameAsGiven() throws Exception
	{
		transit(1, 7, 1, true, DAY.plusHours(8), null);
		// With an empty schema the table name is used as given, so it can carry its own schema
		// prefix.
		assertEquals("Exported transactions: 1\nErrors found: 0", run("dbase.transfer.schema=\ndbase.transfer.tableName=dest.hrtb_transit"));
		assertEquals("[1]", destColumn("id").toString());
	}

	@Test
	void aCustomSelectRefusedWhenPreparedLeavesOutItsColumns() throws Exception
	{
		transit(1, 7, 1, true, DAY.plusHours(8), null);
		// The {fn curdate(1)} escape makes preparing the custom select fail. The row is still
		// inserted, without site_code.
		String result = run("transaction.transfer.addCustomColums.enabled=true\n"
				+ "transaction.transfer.addCustomColumns.selectstmt=select code as site_code from dest.site_codes where id = ${siteid} and {fn curdate(1)} is not null");
		assertEquals("Exported transactions: 1\nErrors found: 0", result);
		assertEquals("[1]", destColumn("id").toString());
	}
}
