/*
 * Tests loop mode, in which the default *EXPORT_CFG configuration is exported each period until a
 * Stop command arrives on port 4445. Both tests use that fixed port, so they run in a set order
 * and the first one's child JVM must have exited and freed the port. The first starts the loop in
 * a separate JVM, probes the port, checks the loop survives the bare connection, then stops it.
 * The second runs prepareAndRun on a thread and waits for each new transit to be marked exported.
 * After stopping it, the second test exports on a Timer through LoopAxsTransaction.
 */
package axs.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Loop mode: the default *EXPORT_CFG configuration exported on each period, until Stop on the program's port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoopModeTest
{
	@TempDir
	Path dir;

	/** A second Start's check only connects and closes: the running loop (its own JVM: the port is freed on exit) goes on until Stop. */
	@Test
	@Order(1)
	void aSecondStartsCheckLeavesTheRunningLoopUntilStop() throws Exception
	{
		TestDb.reset();
		// The child gets the same class path and wsm.systemProperties value, so it reaches the
		// same database; "1" is the period.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dwsm.systemProperties=" + System.getProperty("wsm.systemProperties"), "axs.export.AxsTransactionLoopMode", "Start", "1")
				.redirectErrorStream(true).redirectOutput(dir.resolve("loop.log").toFile()).start();
		try {
			// Up to 100 tries 100 ms apart, about 10 seconds, until the loop listens; each try
			// just connects and closes.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", 4445)) {
					break;
				}
				catch (java.net.ConnectException e) {
					Thread.sleep(100);
				}
			}
			// Still running 3 seconds after the bare connection, so that check did not end the
			// loop.
			assertEquals(false, p.waitFor(3, TimeUnit.SECONDS));
			try (Socket s = new Socket("127.0.0.1", 4445); OutputStream out = s.getOutputStream()) {
				out.write("Stop\n".getBytes());
				// The loop answers the Stop line with a reply that starts with 'S'.
				assertEquals('S', s.getInputStream().read());
			}
			assertEquals(true, p.waitFor(10, TimeUnit.SECONDS));
		}
		finally {
			// Forced in finally so a hung child cannot keep port 4445 for the next test.
			p.destroyForcibly();
		}
	}

	@Test
	@Order(2)
	void loopModeExportsEachPeriodUntilStopAndTheTimerTaskExportsOnEachTick() throws Exception
	{
		TestDb.reset();
		String base = new String(Files.readAllBytes(Paths.get("config/export.properties")), "UTF-8");
		// The base configuration file is read relative to the working directory and stored under
		// the default *EXPORT_CFG tag, with the output paths pointed at the temp dir.
		TestDb.storeConfiguration("*EXPORT_CFG", "EXPORT_CFG", base + "\ntransaction.workingdir=" + dir + "\nerrorLogFilePath=" + dir + "\ntimbratureAssentiFilePath=" + dir + "\n");
		ScheduledExportTest.transit(1, "U1", true, "2024-05-02 08:00:00");
		AxsTransactionLoopMode loop = new AxsTransactionLoopMode();
		// prepareAndRun blocks until Stop, so it runs on its own thread.
		Thread t = new Thread(() -> loop.prepareAndRun(1));
		t.start();
		waitExported(1);
		ScheduledExportTest.transit(2, "U2", true, "2024-05-02 08:00:00");
		waitExported(2);
		try (Socket s = new Socket("127.0.0.1", 4445); OutputStream out = s.getOutputStream()) {
			out.write("Stop\n".getBytes());
			// Waiting for the reply before join gives the loop time to end.
			s.getInputStream().read();
		}
		t.join(5000);
		assertEquals(false, t.isAlive());

		Timer timer = new Timer(true);
		// A daemon timer starts at once and repeats every 500 ms, so it cannot keep the JVM alive.
		timer.schedule(new LoopAxsTransaction(), 0, 500);
		ScheduledExportTest.transit(3, "U3", true, "2024-05-02 08:00:00");
		waitExported(3);
		timer.cancel();
		// split drops the empty string after the last CRLF, so 3 means one line for each of the
		// three transits.
		assertEquals(3, new String(Files.readAllBytes(dir.resolve("Transaction.axs"))).split("\r\n").length);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for the row to be flagged exported, then asserts it is.
	 */
	static void waitExported(int id) throws Exception
	{
		for (int i = 0; i < 100 && TestDb.query("select id from export_transaction_queue where id = ? and exported", id).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, TestDb.query("select id from export_transaction_queue where id = ? and exported", id).size());
	}
}
