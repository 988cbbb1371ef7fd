/*
 * Checks the stamp-sending rules of ExportTransitZucchetti against a local HR portal stub that
 * saves each call it receives as a JSON file in a per-test directory. setUp empties the tables,
 * starts the stub on a free port and inserts an enabled hr_portal row pointing at it, plus flow 4.
 * transit() queues a transaction on that flow, send() runs one sendTransactions with a freshly
 * read row, and receivedStampTypes() consumes the stub's files. unexported() shows which queued
 * transits still wait after a send.
 */
package axs.export.hrPortal.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.export.TestDb;
import axs.export.hrPortal.daemon.DaemonExportTransitTask.MemCheckTime;
import axs.wsm.dao.DaoAbstractFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the transit daemon's sending rests on. */
class ExportTransitZucchettiTest
{
	@TempDir
	Path dir;
	HttpServer portal;
	int id;

	@BeforeEach
	void setUp() throws Exception
	{
		TestDb.reset();
		// Port 0 lets the system choose a free port. The row's host_port is then taken from the
		// server's address, and its web app name and credentials match the ones given to the stub.
		portal = axs.stubs.hrportal.HrPortalServer.start(0, "hrweb", "hruser", "hrpwd", dir.toFile());
		// Uses query rather than exec because the insert returns the generated id as a row, whose
		// single column is read as an Integer.
		id = (Integer) TestDb.query("insert into hr_portal (name, host_name, host_port, web_app_name, user_name, password, federate_erm_string, "
				+ "export_trans_enabled) values ('HR', '127.0.0.1', ?, 'hrweb', 'hruser', 'hrpwd', '90000', true) returning id",
				portal.getAddress().getPort()).get(0)[0];
		TestDb.exec("insert into transit_multi_flow (flow_num, flow_type, enable) values (4, 0, true)");
	}

	@AfterEach
	void tearDown()
	{
		portal.stop(0);
	}

	private void transit(int transId, boolean presence, boolean canteen) throws Exception
	{
		// Every transit is an entry at the same fixed timestamp, and presence and canteen fill
		// transaction_ta and transaction_canteen. The second insert queues it on flow 4 without
		// setting exported.
		TestDb.exec("insert into transaction (id, entry, event_timestamp, reason_code, transaction_ta, transaction_canteen) "
				+ "values (?, true, '2011-06-20 08:00:00', 0, ?, ?)", transId, presence, canteen);
		TestDb.exec("insert into export_transaction_flows (trans_id, flow_num) values (?, 4)", transId);
	}

	private boolean send(MemCheckTime time) throws Exception
	{
		// The row is read again on each call, so hr_portal updates made between sends are picked
		// up.
		return new ExportTransitZucchetti(DaoAbstractFactory.getContainerfactory().hrPortal().readBean(id)).sendTransactions(time);
	}

	/** The sorted stamp types of the stamps the portal received since the last look, or "" when none. */
	private String receivedStampTypes() throws Exception
	{
		List<String> types = new ArrayList<String>();
		// listFiles gives no fixed order, so the types are sorted before joining. Deleting each
		// file keeps later checks from counting earlier calls, and no files yields "".
		for (File f : dir.toFile().listFiles()) {
			for (JsonNode s : new ObjectMapper().readTree(f).get("stamps"))
				types.add(s.get("stamp_type").asText());
			f.delete();
		}
		Collections.sort(types);
		return String.join(",", types);
	}

	private List<Object[]> unexported() throws Exception
	{
		return TestDb.query("select trans_id from export_transaction_flows where not exported order by trans_id");
	}

	@Test
	void stampTypePolicyDecidesForTransitsBothCanteenAndPresence() throws Exception
	{
		transit(1, false, true);
		transit(2, true, false);
		transit(3, true, true);
		transit(4, false, false);
		// no WSM_SETTINGS row: canteen wins
		assertTrue(send(new MemCheckTime()));
		// Transits 1 and 3 give M and transit 2 gives P, so M follows canteen and P follows
		// presence, and a transit marked both yields a single M.
		assertEquals("M,M,P", receivedStampTypes());
		assertEquals(1, unexported().size()); // the transit that is neither is not sent nor marked
		// Each pair is a policy value and the stamps that transit 3, marked both, must then yield:
		// 1 gives presence only, 2 gives both, and 0 gives canteen only.
		String[][] cases = { { "1", "P" }, { "2", "M,P" }, { "0", "M" } };
		for (String[] c : cases) {
			TestDb.exec("update export_transaction_flows set exported = false where trans_id = 3");
			TestDb.storeConfiguration("WSM_SETTINGS", "WSM_SETTINGS", "zucchetti.exportTransit.savingTransitTypePolicy=" + c[0]);
			assertTrue(send(new MemCheckTime()));
			assertEquals(c[1], receivedStampTypes(), "policy " + c[0]);
		}
	}

	@Test
	void maxTransitsPerCall() throws Exception
	{
		TestDb.exec("update hr_portal set export_trans_max_trans_for_call = 3");
		TestDb.storeConfiguration("WSM_SETTINGS", "WSM_SETTINGS", "zucchetti.exportTransit.savingTransitTypePolicy=2");
		transit(1, true, true);
		transit(2, true, true);
		// two stamps each: the second transit would pass the limit of three and waits
		assertTrue(send(new MemCheckTime()));
		assertEquals("M,P", receivedStampTypes());
		// The transit left waiting is number 2.
		assertEquals(2, unexported().get(0)[0]);
		// fewer stamps than the limit, and the last call is more recent than the max time between calls
		MemCheckTime recent = new MemCheckTime();
		recent.setLastCheckTime();
		assertFalse(send(recent));
		assertEquals("", receivedStampTypes());
		// A new MemCheckTime, not marked by setLastCheckTime, lets the single waiting transit go
		// and empties the queue.
		assertTrue(send(new MemCheckTime()));
		assertEquals("M,P", receivedStampTypes());
		assertEquals(0, unexported().size());
	}

	@Test
	void transitsNeitherPresenceNorCanteenDoNotFillTheCall() throws Exception
	{
		TestDb.exec("update hr_portal set export_trans_max_trans_for_call = 2");
		transit(1, false, false);
		transit(2, false, false);
		transit(3, true, false);
		// Transits 1 and 2 yield no stamps, yet the limit of two still leaves room for transit 3's
		// P, and both stay unexported.
		assertTrue(send(new MemCheckTime()));
		assertEquals("P", receivedStampTypes());
		assertEquals(2, unexported().size());
	}

	@Test
	void federateVersionAbove80000IsRequired() throws Exception
	{
		transit(1, true, false);
		// "80000" itself, a dotted "7.2" and an empty string all make send return false, so the
		// value must be strictly above 80000. The version doubles as the assertion message.
		for (String version : new String[] { "80000", "7.2", "" }) {
			TestDb.exec("update hr_portal set federate_erm_string = ?", version);
			assertFalse(send(new MemCheckTime()), version);
		}
		assertEquals("", receivedStampTypes());
		assertEquals(0, TestDb.query("select 1 from audit_log").size());
		TestDb.exec("update hr_portal set federate_erm_string = '80001'");
		assertTrue(send(new MemCheckTime()));
		assertEquals(0, unexported().size());
	}

	@Test
	void checkResultAcceptsOnlyStatusOk() throws Exception
	{
		Method check = ExportTransitZucchetti.class.getDeclaredMethod("checkResult", String.class);
		check.setAccessible(true);
		ExportTransitZucchetti etz = new ExportTransitZucchetti(DaoAbstractFactory.getContainerfactory().hrPortal().readBean(id));
		// "OK" is accepted in either case and extra fields are ignored. A "KO" status, a missing
		// status field, a bare JSON value, HTML and null all yield false.
		assertEquals(true, check.invoke(etz, "{\"status\":\"OK\",\"stamps\":2}"));
		assertEquals(true, check.invoke(etz, "{\"status\":\"ok\"}"));
		for (String answer : new String[] { "{\"status\":\"KO\"}", "{\"result\":\"OK\"}", "true", "<html>error</html>", null })
			assertEquals(false, check.invoke(etz, answer), answer);
	}
}
