/*
 * Tests the HRPortal channel against a stub portal server on a free port, registered in the
 * hr_portal table with the same web app name and credentials the stub expects. setUp seeds one
 * queued transit and creates the work and store folders. run stores the HRWS EXPORT_CFG
 * configuration and starts ScheduledExport. On success the test expects the stub to hold the file,
 * work to be emptied into store and the queue row deleted. When the portal's answer is not among
 * the configured ok codes, it expects the file and the queue row to stay.
 */
package axs.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import axs.wsm.scheduler.SchedulerRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** send.transaction.HRPortal.enable: the working directory's files go to usws_fwbterminals. */
class ExportHrPortalTest
{
	@TempDir
	Path dir;
	HttpServer portal;
	/**
	 * received is the folder the stub writes each uploaded file into.
	 */
	File work, store, received;

	@BeforeEach
	void setUp() throws Exception
	{
		TestDb.reset();
		received = dir.resolve("portal").toFile();
		// Port 0 picks a free port, which is then bound into the hr_portal row below.
		portal = axs.stubs.hrportal.HrPortalServer.start(0, "hrweb", "hruser", "hrpwd", received);
		TestDb.exec("insert into hr_portal (name, host_name, host_port, web_app_name, user_name, password, environmentcode) "
				+ "values ('HR', '127.0.0.1', ?, 'hrweb', 'hruser', 'hrpwd', '000001')", portal.getAddress().getPort());
		// reason_code 0 is mapped through fldtype and shows up as the first field of the exported
		// line.
		TestDb.exec("insert into transaction (id, user_identifier, entry, event_timestamp, terminal_name, reason_code) "
				+ "values (1, 'U0001', true, '2011-06-20 08:00:00', 'T1', 0)");
		TestDb.exec("insert into export_transaction_queue (id) values (1)");
		work = Files.createDirectory(dir.resolve("work")).toFile();
		store = Files.createDirectory(dir.resolve("store")).toFile();
	}

	@AfterEach
	void tearDown()
	{
		portal.stop(0);
	}

	private String run(String extra) throws Exception
	{
		// fldreason is left empty, so no reason field is added to the line.
		TestDb.storeConfiguration("HRWS", "EXPORT_CFG", "errorLogFilePath=" + dir + "\ntransaction.workingdir=" + work
				+ "\ntransaction.beanclass=axs.export.AxsTransit\n"
				+ "transaction.data.selectstmt=select t.* from transaction t join export_transaction_queue q on q.id = t.id where not q.exported\n"
				+ "transaction.data.fldkey=id\ntransaction.data.flddatetime=event_timestamp\ntransaction.data.fldtransit=entry\n"
				+ "transaction.data.fldidentifier=user_identifier\ntransaction.data.fldterminal=terminal_name\n"
				+ "transaction.data.fldtype=reason_code\ntransaction.data.fldreason=\n"
				+ "transaction.data.updstmt=update export_transaction_queue set exported = ? where id = ?\n"
				+ "transaction.deleteexported=true\ntransaction.data.delstmt=delete from export_transaction_queue where exported\n"
				+ "send.transaction.HRPortal.enable=true\nsend.transaction.HRPortal.storedir=" + store + "\n" + extra);
		return SchedulerRunner.run("axs.export.ScheduledExport", "HRWS");
	}

	@Test
	void sendsTheFileMovesItToTheStoreDirAndEmptiesTheQueue() throws Exception
	{
		assertEquals("Exported transactions: 1", run(""));
		File[] got = received.listFiles();
		assertEquals(1, got.length);
		// The type 0, then the timestamp with slashes, terminal, user, 1 for an entry and a
		// trailing comma, ended by CRLF.
		assertEquals("0,2011/06/20 08:00:00,T1,U0001,1,\r\n", Files.readString(got[0].toPath()));
		assertEquals(0, work.list().length);
		assertEquals(1, store.list().length);
		// deleteexported removed the marked queue row.
		assertEquals(0, TestDb.query("select * from export_transaction_queue").size());
	}

	@Test
	void anAnswerOutsideTheOkCodesKeepsTheFileAndTheQueue() throws Exception
	{
		// the portal answers "true", which this configuration does not count as success
		run("send.transaction.HRPortal.result.code.ok=OK,done\n");
		// The file is not moved to store and the row stays unexported, ready for a later run.
		assertEquals(1, work.list().length);
		assertEquals(0, store.list().length);
		assertEquals(1, TestDb.query("select * from export_transaction_queue").size());
	}
}
