/*
 * Runs the task from DaemonExportTransitTaskFactory as a real thread against the HR portal stub
 * and follows it through the database, with waitFor polling until a transit is marked exported or
 * an audit row appears. After one transit is sent, the hr_portal row is changed and object change
 * events are fired so the daemon re-reads it. A wrong password makes the next send fail and be
 * logged, a delete event leaves the daemon without settings, and a later change event with the
 * right password lets the waiting transit go. The finally block stops the thread and the stub.
 */
package axs.export.hrPortal.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.client.event.ObjectChangeEvent;
import axs.export.TestDb;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.exportTransitZucchetti.ExportTransitTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transit daemon: each loop sends the flow's stamps; an object change event re-reads its row. */
class DaemonExportTransitTaskTest
{
	@TempDir
	Path dir;

	@Test
	void sendsTheStampsMarksTheFlowAndRereadsItsRowOnAChangeEvent() throws Exception
	{
		TestDb.reset();
		File received = dir.toFile();
		HttpServer portal = axs.stubs.hrportal.HrPortalServer.start(0, "hrweb", "hruser", "hrpwd", received);
		// Both the minimum time between calls and the transits per call are set to 1. The returned
		// id keys readBean, the events and the password updates.
		int id = (Integer) TestDb.query("insert into hr_portal (name, host_name, host_port, web_app_name, user_name, password, "
				+ "federate_erm_string, export_trans_enabled, export_trans_min_time_between_call, export_trans_max_trans_for_call) "
				+ "values ('HR', '127.0.0.1', ?, 'hrweb', 'hruser', 'hrpwd', '90000', true, 1, 1) returning id",
				portal.getAddress().getPort()).get(0)[0];
		TestDb.exec("insert into transit_multi_flow (flow_num, flow_type, enable) values (4, 0, true)");
		// The stamp checks below look for the card format's id_system_hr, the user's user_subject
		// and transaction 1's time, with the 08:01:05 entry expected as 08:01. Transaction 2
		// exists now but is queued only after the password change.
		TestDb.exec("insert into card_format (name, id_system_hr) values ('STD', 'SYS1')");
		TestDb.exec("insert into internal_user (id, id_sub_comp, user_subject) values (7, '01', 'S7')");
		TestDb.exec("insert into transaction (id, user_id, entry, event_timestamp, reason_code, transaction_ta, card_code, card_format_name) "
				+ "values (1, 7, true, '2011-06-20 08:01:05', 3, true, '1234', 'STD'), (2, 7, false, '2011-06-20 12:00:00', 0, true, '1234', 'STD')");
		TestDb.exec("insert into export_transaction_flows (trans_id, flow_num) values (1, 4)");

		ExportTransitTask task = new DaemonExportTransitTaskFactory().newTask(DaoAbstractFactory.getContainerfactory().hrPortal().readBean(id));
		task.start();
		try {
			assertTrue(waitFor("select 1 from export_transaction_flows where trans_id = 1 and exported"));
			// Only transit 1 has been sent so far, so the directory holds one file.
			String stamps = Files.readString(received.listFiles()[0].toPath());
			assertTrue(stamps.contains("\"stamp_type\":\"P\"") && stamps.contains("\"idsystem\":\"SYS1\"")
					&& stamps.contains("\"idsubject\":\"S7\"") && stamps.contains("\"time\":\"08:01\""), stamps);

			// the row now holds a wrong password: after the event the next loop fails
			TestDb.exec("update hr_portal set password = 'wrong' where id = ?", id);
			WSM.dispatcher().fireObjectChanged(new ObjectChangeEvent(255, id, 0));
			// Queued after the event, so transit 2 meets the wrong password.
			TestDb.exec("insert into export_transaction_flows (trans_id, flow_num) values (2, 4)");
			assertTrue(waitFor("select 1 from audit_log where description = 'HrPortal.ExportTransaction.failed'"));
			assertEquals(1, TestDb.query("select 1 from export_transaction_flows where trans_id = 2 and not exported").size());
			StringBuilder events = new StringBuilder();
			// The first four audit rows by id give the order: start and finished for transit 1,
			// then start and failed for transit 2.
			for (Object[] r : TestDb.query("select description from audit_log where object = 'HR' and object_type = 255 order by id limit 4"))
				events.append(r[0]).append(' ');
			assertEquals("HrPortal.ExportTransaction.start HrPortal.ExportTransaction.finished HrPortal.ExportTransaction.start "
					+ "HrPortal.ExportTransaction.failed ", events.toString());

			// the row deleted (event 2): the daemon goes on without settings and sends once it reads the row again
			WSM.dispatcher().fireObjectChanged(new ObjectChangeEvent(255, id, 2));
			// The daemon runs without settings for these three seconds, and nothing is asserted
			// meanwhile.
			Thread.sleep(3000);
			TestDb.exec("update hr_portal set password = 'hrpwd' where id = ?", id);
			WSM.dispatcher().fireObjectChanged(new ObjectChangeEvent(255, id, 0));
			assertTrue(waitFor("select 1 from export_transaction_flows where trans_id = 2 and exported"));
		}
		finally {
			// Runs even when an assertion fails: it ends the task, waits at most five seconds for
			// the thread and stops the stub.
			task.finish();
			task.join(5000);
			portal.stop(0);
		}
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for about ten seconds in all. It returns false rather
	 * than throwing, so the caller's assertTrue reports the timeout.
	 */
	private static boolean waitFor(String sql) throws Exception
	{
		for (int i = 0; i < 100; i++) {
			if (!TestDb.query(sql).isEmpty())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
