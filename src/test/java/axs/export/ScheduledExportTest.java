/*
 * Tests export to a file through SchedulerRunner and ScheduledExport. run joins
 * config/export.properties with the work and log folders and each test's settings, stores the
 * result under the given tag for the name "exp", and returns the status text. transit seeds a
 * transaction with its queue row. line builds the expected start of one exported line, and file
 * and queue read back the outputs. The tests cover marking and deleting rows, pre and post SQL and
 * scripts, and the marker written by an empty run. They also cover filter mode, encryption, queue
 * filters, the shell channel, the tag check, flow numbers, file naming, line ends, the total
 * record, field truncation and failing runs.
 */
package axs.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import axs.wsm.scheduler.SchedulerRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Scheduled export to file: SchedulerRunner -> ScheduledExport -> Export.run, on config/export.properties. */
class ScheduledExportTest
{
	@TempDir
	Path dir;
	/**
	 * The export's working folder, where every output file is read from.
	 */
	Path work;

	@BeforeEach
	void setUp() throws Exception
	{
		TestDb.reset();
		work = Files.createDirectory(dir.resolve("work"));
	}

	String run(String tag, String props) throws Exception
	{
		String base = new String(Files.readAllBytes(Paths.get("config/export.properties")), "UTF-8");
		// The tag is stored with the configuration; a tag other than EXPORT_CFG makes the run
		// refuse to start.
		TestDb.storeConfiguration("exp", tag, base + "\ntransaction.workingdir=" + work + "\nerrorLogFilePath=" + dir
				+ "\ntimbratureAssentiFilePath=" + dir + "\n" + props);
		return SchedulerRunner.run("axs.export.ScheduledExport", "exp");
	}

	static void transit(int id, String user, boolean entry, String ts) throws Exception
	{
		// user_id and site_id are always 1 and the terminal T1; the text timestamp is cast to
		// timestamp.
		TestDb.exec("insert into transaction(id, user_id, user_identifier, site_id, entry, event_timestamp, terminal_name) values (?, 1, ?, 1, ?, ?::timestamp, 'T1')",
				id, user, entry, ts);
		TestDb.exec("insert into export_transaction_queue(id) values (?)", id);
	}

	/**
	 * The leading 1 follows site_id, as the flow test shows, and the last field after the trailing
	 * comma is left to the caller. For example, line("U1", true, "2024-05-02 08:00:00") gives
	 * "1,2024/05/02 08:00:00,T1,U1,1,".
	 */
	static String line(String user, boolean entry, String ts)
	{
		return "1," + ts.replace('-', '/') + ",T1," + user + "," + (entry ? 1 : 0) + ",";
	}

	String file(String name) throws Exception
	{
		return new String(Files.readAllBytes(work.resolve(name)), "UTF-8");
	}

	List<Object[]> queue() throws Exception
	{
		// Rows as {id, exported}, in id order.
		return TestDb.query("select id, exported from export_transaction_queue order by id");
	}

	@Test
	void plainExportMarksDeletesRunsSqlAndScriptsAndFlagsEmptyRuns() throws Exception
	{
		Path script = dir.resolve("s.sh");
		// The script logs its first argument and writes to stderr only when the file "fail"
		// exists; "; true" makes it exit 0 either way, so the error stream alone marks the
		// failure.
		Files.write(script, ("echo $1 >> " + dir + "/s.log; [ -f " + dir + "/fail ] && echo failed >&2; true\n").getBytes());
		// The pre SQL puts reason code 7 on row 1 before the export, hence the "7" closing the
		// first line. The post SQL runs after the file is written, so the file still shows T1.
		String props = "transaction.deleteexported=true\n"
				+ "transaction.sourceData.preExportStm=update transaction set reason_code = 7 where id = 1\n"
				+ "transaction.sourceData.postExportStm=update transaction set terminal_name = 'P'\n"
				+ "commandPath.PreElaboration=/bin/sh " + script + " PRE\ncommandPath.PostElaboration=/bin/sh " + script + " POST\n";
		transit(1, "U1", true, "2024-05-02 08:00:00");
		transit(2, "U1", false, "2024-05-02 12:00:00");
		assertEquals("Exported transactions: 2", run("EXPORT_CFG", props));
		assertEquals(line("U1", true, "2024-05-02 08:00:00") + "7\r\n" + line("U1", false, "2024-05-02 12:00:00") + "\r\n", file("Transaction.axs"));
		assertEquals(0, queue().size());
		assertEquals(List.of("P"), TestDb.query("select distinct terminal_name from transaction").stream().map(r -> r[0]).toList());
		// Each script ran once, PRE before POST.
		assertEquals("PRE\nPOST\n", new String(Files.readAllBytes(dir.resolve("s.log"))));

		// Nothing is queued now, so the count is 0 and a NoTimbrature.axs marker is written under
		// timbratureAssentiFilePath.
		assertEquals("Exported transactions: 0", run("EXPORT_CFG", props));
		assertEquals(true, new String(Files.readAllBytes(dir.resolve("NoTimbrature.axs"))).endsWith(" No Timbrature \r\n"));

		Files.createFile(dir.resolve("fail"));
		transit(3, "U1", true, "2024-05-03 08:00:00");
		assertEquals("Exit- Found errors during pre-elaboration command", run("EXPORT_CFG", props));
		// Rows 1 and 2 were deleted earlier, so index 0 is row 3, left unexported by the failed
		// pre script.
		assertEquals(false, queue().get(0)[1]);
	}

	@Test
	void filterWritesFirstEntryAndLastExitOfEachUserAndDayAndMarksAll() throws Exception
	{
		transit(1, "U1", true, "2024-05-02 08:00:00");
		transit(2, "U1", false, "2024-05-02 10:00:00");
		transit(3, "U1", true, "2024-05-02 11:00:00");
		transit(4, "U1", false, "2024-05-02 12:00:00");
		transit(5, "U1", true, "2024-05-03 08:00:00");
		transit(6, "U2", true, "2024-05-02 09:00:00");
		// For U1 on 05-02 (entries 08:00 and 11:00, exits 10:00 and 12:00) only 08:00 and 12:00
		// are written. Adding U1's 05-03 entry and U2's entry gives 4 lines, while all six rows
		// are marked.
		assertEquals("Number of exported transactions: 4", run("EXPORT_CFG", "transaction.runWithFilter=true\n"));
		assertEquals(line("U1", true, "2024-05-02 08:00:00") + "\r\n" + line("U1", false, "2024-05-02 12:00:00") + "\r\n"
				+ line("U1", true, "2024-05-03 08:00:00") + "\r\n" + line("U2", true, "2024-05-02 09:00:00") + "\r\n", file("Transaction.axs"));
		assertEquals(0, TestDb.query("select id from export_transaction_queue where not exported").size());
	}

	@Test
	void filterGroupingSkipsTodayAndWritesOnlyTheLastExitOfAGroupOfExits() throws Exception
	{
		// Midnight today; filter mode leaves this day's transit unwritten and unmarked.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
		transit(1, "U1", false, "2024-05-02 08:00:00");
		transit(2, "U1", false, "2024-05-02 09:00:00");
		transit(3, "U1", true, today);
		// With two exits in a row only the later one, 09:00, is written; with addcrlf off, the
		// line ends in "\r" alone.
		assertEquals("Number of exported transactions: 1", run("EXPORT_CFG", "transaction.runWithFilter=true\ntransaction.addcrlf=false\n"));
		assertEquals(line("U1", false, "2024-05-02 09:00:00") + "\r", file("Transaction.axs"));
		assertEquals(List.of(true, true, false), queue().stream().map(r -> r[1]).toList());
	}

	@Test
	void cryptWritesFilesTheDesInputStreamDecrypts() throws Exception
	{
		// Both runs encrypt with key k3y, and decrypt reads the files back with the same key
		// through DesInputStream.
		String crypt = "transaction.crypt=true\ntransaction.crypt.key=k3y\n";
		transit(1, "U1", true, "2024-05-02 08:00:00");
		run("EXPORT_CFG", crypt);
		transit(2, "U2", true, "2024-05-02 08:00:00");
		// Repeats the check on the filter path, writing to the fixed name F.axs.
		run("EXPORT_CFG", crypt + "transaction.runWithFilter=true\ntransaction.filename.fixed.filename=F.axs\n");
		assertEquals(line("U1", true, "2024-05-02 08:00:00") + "\r\n", decrypt("Transaction.axs"));
		assertEquals(line("U2", true, "2024-05-02 08:00:00") + "\r\n", decrypt("F.axs"));
	}

	String decrypt(String name) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DesInputStream(work.resolve(name).toString(), "k3y").getInputStream().transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	void queueFilterDropsDoublesInTheSameMinuteAndRunsTheCustomQuery() throws Exception
	{
		transit(1, "U1", true, "2024-05-02 08:00:10");
		transit(2, "U1", true, "2024-05-02 08:00:40");
		transit(3, "U1", false, "2024-05-02 08:01:05");
		transit(4, "U2", true, "2024-05-02 08:00:20");
		transit(5, "U3", true, "2024-05-02 08:00:20");
		// U1's 08:00:10 and 08:00:40 entries share a minute, so id 1 is dropped and id 2 kept. Id
		// 3 falls in another minute, and ids 4 and 5 belong to other users, but the custom query
		// deletes id 5. deleteexported is off, so 2, 3 and 4 stay queued.
		run("EXPORT_CFG", "filterQueue.enabled=true\nfilterQueue.doubleminute.enabled=true\nfilterQueue.customQueryFilter.enabled=true\n"
				+ "filterQueue.customQueryFilter.query=delete from export_transaction_queue where id = 5\n");
		assertEquals(List.of(2, 3, 4), queue().stream().map(r -> r[0]).toList());
		assertEquals(3, file("Transaction.axs").split("\r\n").length);
	}

	@Test
	void shellCommandRunsOnceForEachFileOfTheWorkingDirectory() throws Exception
	{
		Path script = dir.resolve("sh.sh");
		Files.write(script, ("#!/bin/sh\necho $1 >> " + dir + "/shell.log\n").getBytes());
		script.toFile().setExecutable(true);
		// An unrelated file in work, to show the command also runs for it.
		Files.createFile(work.resolve("other.txt"));
		transit(1, "U1", true, "2024-05-02 08:00:00");
		run("EXPORT_CFG", "transaction.useshell=true\nshell.cmd=" + script + "\n");
		// Sorted because the order the files are handed to the command is not fixed.
		assertEquals(List.of("Transaction.axs", "other.txt"), Files.readAllLines(dir.resolve("shell.log")).stream().sorted().toList());
	}

	@Test
	void anotherTagIsRefused() throws Exception
	{
		assertEquals("Export process cannot be started: wrong configuration selected [current tag=OTHER, expected tag=EXPORT_CFG].", run("OTHER", ""));
		// The image exporter, run on the same "exp" configuration, expects its own tag
		// IMAGES_EXPORT_CFG.
		assertEquals("Image Exporter process cannot be started: wrong configuration selected [current tag=OTHER, expected tag=IMAGES_EXPORT_CFG].",
				SchedulerRunner.run("axs.export.image.ScheduledImageExporter", "exp"));
	}

	@Test
	void flowNumberAddsTheFlowConditionAndMarksTheFlowsTable() throws Exception
	{
		transit(1, "U1", true, "2024-05-02 08:00:00");
		transit(2, "U2", true, "2024-05-02 08:00:00");
		TestDb.exec("insert into export_transaction_flows(trans_id, flow_num) values (1, 3), (2, 4)");
		String flow = "transaction.flow.number=3\ntransaction.deleteexported=true\n";
		// With flow number 3 only transaction 1 is written; its flows row is marked, flow 4 is
		// not, and the queue table is left untouched.
		run("EXPORT_CFG", flow + "transaction.data.selectstmt=select t.* from transaction t join export_transaction_flows f on f.trans_id = t.id where f.exported = false\n");
		assertEquals(line("U1", true, "2024-05-02 08:00:00") + "\r\n", file("Transaction.axs"));
		assertEquals(List.of(true, false), TestDb.query("select exported from export_transaction_flows order by trans_id").stream().map(r -> r[0]).toList());
		assertEquals(List.of(false, false), queue().stream().map(r -> r[1]).toList());
		// Gives transaction 2 a flow 3 row and the flag the view needs, so the view now lists it.
		TestDb.exec("insert into export_transaction_flows(trans_id, flow_num) values (2, 3)");
		TestDb.exec("update transaction set transaction_ta = true where id = 2"); // the view lists presence and canteen transits
		run("EXPORT_CFG", flow + "transaction.data.selectstmt=select id, entry, event_timestamp, user_identifier, terminal_name, flow_num as site_id from export_transaction_flow_view\n"
				+ "transaction.filename.fixed.filename=V.axs\n");
		// The view maps flow_num to site_id, so the first field becomes 3; substring(2) drops the
		// "1," of line().
		assertEquals("3," + line("U2", true, "2024-05-02 08:00:00").substring(2) + "\r\n", file("V.axs"));
	}

	@Test
	void fileNamePolicyAndLineEnds() throws Exception
	{
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Variable names are prefix, then suffix, then date, then extension, for example "EX" +
		// "_A" + today + ".txt".
		String variable = "transaction.filename.mode=variable\ntransaction.filename.variable.prefix=EX\ntransaction.filename.variable.datefmt=yyyyMMdd\n"
				+ "transaction.filename.variable.extension=.txt\ntransaction.filename.variable.doublename.enable=true\n"
				+ "transaction.filename.variable.doublename.first=_A\ntransaction.filename.variable.doublename.second=_B\n";
		transit(1, "U1", true, "2024-05-02 08:00:00");
		run("EXPORT_CFG", variable + "transaction.filename.variable.doublename.edge=2359\ntransaction.addcrlf=false\n");
		// Before the 23:59 edge the first suffix _A is used, otherwise _B.
		String first = LocalTime.now().isBefore(LocalTime.of(23, 59)) ? "_A" : "_B";
		assertEquals(line("U1", true, "2024-05-02 08:00:00") + "\r", file("EX" + first + date + ".txt"));
		transit(2, "U1", true, "2024-05-02 08:00:00");
		// No time is before 00:00, so this run always takes _B; with addcr also off, the line ends
		// in "\n".
		run("EXPORT_CFG", variable + "transaction.filename.variable.doublename.edge=0000\ntransaction.addcrlf=false\ntransaction.addcr=false\n");
		assertEquals(line("U1", true, "2024-05-02 08:00:00") + "\n", file("EX_B" + date + ".txt"));
		transit(3, "U1", true, "2024-05-02 08:00:00");
		run("EXPORT_CFG", "transaction.addcrlf=false\ntransaction.addcr=false\ntransaction.addlf=false\n");
		// With all three line-end switches off, nothing follows the line.
		assertEquals(line("U1", true, "2024-05-02 08:00:00"), file("Transaction.axs"));
	}

	@Test
	void totalRecordIsPaddedOnTheLeftAfterItsPrefix() throws Exception
	{
		transit(1, "U1", true, "2024-05-02 08:00:00");
		transit(2, "U1", false, "2024-05-02 09:00:00");
		run("EXPORT_CFG", "transaction.totalrecord=true\ntransaction.totalrecord.prefix=TOT\ntransaction.totalrecord.pad=0\ntransaction.totalrecord.length=4\n");
		// The count 2 is padded on the left with 0 to length 4 after the prefix TOT.
		assertEquals(true, file("Transaction.axs").endsWith(",\r\nTOT0002"));
		transit(3, "U1", true, "2024-05-03 08:00:00");
		run("EXPORT_CFG", "transaction.totalrecord=true\ntransaction.filename.fixed.filename=D.axs\n");
		// With only totalrecord set, the record reads "T" and then the count left-padded with
		// spaces.
		assertEquals(true, file("D.axs").endsWith(",\r\nT      1"));
		run("EXPORT_CFG", "transaction.totalrecord=true\ntransaction.filename.fixed.filename=E.axs\n");
		// A run with nothing queued writes no file, even with the total record enabled.
		assertEquals(false, Files.exists(work.resolve("E.axs")));
	}

	@Test
	void aValueLongerThanItsLengthKeepsItsFirstLengthCharacters() throws Exception
	{
		TestDb.exec("insert into transaction(id, user_id, user_identifier, site_id, entry, event_timestamp, terminal_name) values (1, 1, 'U1', 1, true, '2024-05-02 08:00:00', 'MAINGATE-NORTH')");
		TestDb.exec("insert into export_transaction_queue(id) values (1)");
		run("EXPORT_CFG", "transaction.data.fldterminal.length=8\n");
		// Length 8 keeps "MAINGATE" of "MAINGATE-NORTH".
		assertEquals(line("U1", true, "2024-05-02 08:00:00").replace(",T1,", ",MAINGATE,") + "\r\n", file("Transaction.axs"));
	}

	@Test
	void aFileNameThatCannotBeBuiltEndsTheRunBeforeThePostScript() throws Exception
	{
		transit(1, "U1", true, "2024-05-02 08:00:00");
		// The post script would create the file "post", so its absence shows the run ended before
		// it.
		run("EXPORT_CFG", "transaction.filename.mode=variable\ntransaction.filename.variable.datefmt=yyyyQ\ncommandPath.PostElaboration=touch " + dir.resolve("post") + "\n");
		assertEquals(false, Files.exists(dir.resolve("post")));
	}

	@Test
	@Timeout(60)
	void aScriptWritingMuchToItsErrorStreamDoesNotHangTheExport() throws Exception
	{
		Path script = dir.resolve("e.sh");
		Files.write(script, "yes warning | head -n 10000 >&2\n".getBytes());
		// The script writes 10000 lines to stderr; a child blocks once its pipe buffer fills
		// unless that stream is read, so the run must drain it to finish within the 60-second
		// limit.
		assertEquals("Exit- Found errors during pre-elaboration command", run("EXPORT_CFG", "commandPath.PreElaboration=/bin/sh " + script + "\n"));
	}

	@Test
	void theRunnableEntryClosesItsConnectionWhenThePreScriptReportsErrors() throws Exception
	{
		Path script = dir.resolve("e.sh");
		Files.write(script, "echo failed >&2\n".getBytes());
		// Export().run() reads the default *EXPORT_CFG configuration, whose pre script only writes
		// to stderr.
		TestDb.storeConfiguration("*EXPORT_CFG", "EXPORT_CFG", "errorLogFilePath=" + dir + "\ncommandPath.PreElaboration=/bin/sh " + script + "\n");
		// The database clock before the run, so that only connections opened afterwards are
		// counted.
		Object start = TestDb.query("select clock_timestamp()").get(0)[0];
		new Export().run();
		String opened = "select pid from pg_stat_activity where datname = current_database() and pid <> pg_backend_pid() and backend_start > ?";
		// Polls up to 50 times, 100 ms apart, leaving out this query's own backend, until no
		// session opened during the run remains.
		for (int i = 0; i < 50 && TestDb.query(opened, start).size() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, TestDb.query(opened, start).size());
	}
}
