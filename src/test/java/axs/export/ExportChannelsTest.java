/*
 * Drives whole export runs through SchedulerRunner, checking where the produced file ends up and
 * whether the export queue empties. Before each test, setUp starts a stub GPWEB HTTP server and a
 * GreenMail SMTP/POP3 server on free ports. It also publishes the mail ports as system properties
 * and in the EMAIL_SERVER_SETTINGS configuration, so it has to run before run. The static run
 * stores a base EXPORT_CFG configuration and appends the channel settings each test passes.
 * queueTwoTransits and queued seed and count the queue; FtpDeliveryTest imports all three. Each
 * test reads the outcome from the stub's upload folder, the sent, confirmed and notconfirmed
 * folders and GreenMail's received mail.
 */
package axs.export;

import static org.junit.jupiter.api.Assertions.*;

import axs.stubs.gpweb.GpwebServer;
import axs.wsm.scheduler.SchedulerRunner;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GPWEB and email channels of Export.send, AxsCheckPOP's rules and the channel order. */
class ExportChannelsTest
{
	/**
	 * A fresh directory for each test, holding every path the configurations name.
	 */
	@TempDir
	Path d;
	/**
	 * Accepts only user gp with password gppw and writes each upload under d/gpweb, where the
	 * tests look for Transaction.axs.
	 */
	HttpServer gpweb;
	GreenMail mail;

	/** A plain export of the queued transits to d/work/Transaction.axs, then the extra settings. */
	static String run(Path d, String extra) throws Exception
	{
		// createDirectories does nothing for folders that already exist, so a test may call run
		// several times.
		for (String sub : new String[] { "work", "sent", "remote/in", "confirmed", "notconfirmed" })
			Files.createDirectories(d.resolve(sub));
		// The select takes only queue rows not yet exported, in id order; updstmt marks each one,
		// and deleteexported with delstmt then removes the marked rows, which is why queued()
		// reads 0 after a successful run.
		TestDb.storeConfiguration("EXP", "EXPORT_CFG", "transaction.beanclass=axs.export.AxsTransit\ntransaction.workingdir=" + d.resolve("work")
				+ "\ntransaction.data.selectstmt=select id, user_identifier, entry, event_timestamp, terminal_name, 'T' as ttype from transaction"
				+ " where id in (select id from export_transaction_queue where not exported) order by id\ntransaction.data.fldkey=id\n"
				+ "transaction.data.fldidentifier=user_identifier\ntransaction.data.fldtransit=entry\ntransaction.data.flddatetime=event_timestamp\n"
				+ "transaction.data.fldterminal=terminal_name\ntransaction.data.fldtype=ttype\n"
				+ "transaction.data.updstmt=update export_transaction_queue set exported=? where id=?\ntransaction.deleteexported=true\n"
				+ "transaction.data.delstmt=delete from export_transaction_queue where exported\ntimbratureAssentiFilePath=" + d
				+ "\nerrorLogFilePath=" + d + "\n" + extra);
		// Returns the status text the tests compare, such as "Exported transactions: 2" for the
		// two seeded rows.
		return SchedulerRunner.run("axs.export.ScheduledExport", "EXP");
	}

	static void queueTwoTransits() throws Exception
	{
		// One entry and one exit by two users at the same gate.
		TestDb.exec("insert into transaction(id, user_identifier, entry, event_timestamp, terminal_name) values"
				+ " (1, 'U001', true, '2024-05-02 08:01', 'GATE1'), (2, 'U002', false, '2024-05-02 17:30', 'GATE1')");
		// The tests expect both rows to be picked up by the "not exported" select, and a full run
		// reports 2.
		TestDb.exec("insert into export_transaction_queue(id) values (1), (2)");
	}

	/**
	 * Counts every queue row, exported or not, so 0 means the delete statement ran.
	 */
	static int queued() throws Exception
	{
		return TestDb.query("select id from export_transaction_queue").size();
	}

	@BeforeEach
	void setUp() throws Exception
	{
		TestDb.reset();
		// Port 0 lets the system choose a port; gpwebSettings reads the bound port back from the
		// server.
		gpweb = GpwebServer.start(0, "gp", "gppw", d.resolve("gpweb").toFile());
		// dynamicPort moves the standard test SMTP and POP3 setups to free ports, so tests do not
		// clash over fixed ports.
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.POP3 }));
		mail.start();
		// mailSettings names only hosts and no ports, so the ports reach the mail code through
		// these properties.
		System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
		System.setProperty("mail.pop3.port", "" + mail.getPop3().getPort());
		TestDb.storeConfiguration("EMAIL_SERVER_SETTINGS", "EMAIL_SERVER_SETTINGS", "protocol=smtp\nhost=127.0.0.1\nport=" + mail.getSmtp().getPort());
	}

	@AfterEach
	void tearDown()
	{
		gpweb.stop(0);
		mail.stop();
		// Cleared so a later test never sees the ports of a stopped server.
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.pop3.port");
	}

	/**
	 * The password is a parameter so a test can make the stub refuse the login; storedir is where
	 * a successful upload is moved.
	 */
	String gpwebSettings(String password)
	{
		return "send.transaction.GPWEB.enable=true\nsend.transaction.GPWEB.url=http://127.0.0.1:" + gpweb.getAddress().getPort()
				+ "/upload\nsend.transaction.GPWEB.user=gp\nsend.transaction.GPWEB.password=" + password
				+ "\nsend.transaction.GPWEB.clientScope=C\nsend.transaction.GPWEB.terminalCode=T01\nsend.transaction.GPWEB.terminalGroup=G\n"
				+ "send.transaction.GPWEB.transactionsFileType=AXS\nsend.transaction.GPWEB.storedir=" + d.resolve("sent") + "\n";
	}

	String mailSettings()
	{
		return "transaction.useemail=true\nmail.to=hr@127.0.0.1\nmail.storedir=" + d.resolve("sent") + "\nmail.smtp.host=127.0.0.1\n"
				+ "transaction.check.pop=true\ntransaction.check.workDir=" + d
				+ "\ntransaction.check.confirmedDir=" + d.resolve("confirmed") + "\ntransaction.check.notConfirmedDir=" + d.resolve("notconfirmed")
				+ "\ntransaction.check.pop3.host=127.0.0.1\ntransaction.check.pop3.user=confirm\ntransaction.check.pop3.password=cpw\n"
				+ "transaction.check.smtp.host=127.0.0.1\ntransaction.check.to=admin@127.0.0.1\n";
	}

	/**
	 * Only the first recipient of each message is compared, and the match must be exact.
	 */
	int mailsTo(String address) throws Exception
	{
		int n = 0;
		for (MimeMessage m : mail.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(address))
				n++;
		return n;
	}

	@Test
	void gpwebJob() throws Exception
	{
		queueTwoTransits();
		// The success path: uploaded, moved to sent, gone from work, and the queue emptied.
		assertEquals("Exported transactions: 2", run(d, gpwebSettings("gppw")));
		assertTrue(Files.readString(d.resolve("gpweb/Transaction.axs")).contains("U002"));
		assertEquals(1, d.resolve("sent").toFile().list().length);
		assertFalse(Files.exists(d.resolve("work/Transaction.axs")));
		assertEquals(0, queued());
	}

	@Test
	void gpwebResultCodeCheck() throws Exception
	{
		// In the first run only 202 counts as success, so the stub still receives the file but it
		// stays in work.
		queueTwoTransits();
		// 200 is not among the accepted codes: the file stays.
		run(d, gpwebSettings("gppw") + "send.transaction.GPWEB.result.code.ok=202\n");
		assertTrue(Files.exists(d.resolve("gpweb/Transaction.axs")));
		assertTrue(Files.exists(d.resolve("work/Transaction.axs")));
		// refused credentials (401): the file stays
		Files.delete(d.resolve("gpweb/Transaction.axs"));
		// The stub's copy was deleted above, so its absence now shows that the refused login
		// uploaded nothing.
		run(d, gpwebSettings("wrong"));
		assertFalse(Files.exists(d.resolve("gpweb/Transaction.axs")));
		assertTrue(Files.exists(d.resolve("work/Transaction.axs")));
		// Neither failed run moved anything to sent.
		assertEquals(0, d.resolve("sent").toFile().list().length);
	}

	@Test
	void emailJobWithPopConfirmation() throws Exception
	{
		// The reply is delivered before the run so the POP check in the same run finds it; its
		// quoted line names the zipped attachment.
		queueTwoTransits();
		GreenMailUser confirm = mail.setUser("confirm@127.0.0.1", "confirm", "cpw");
		MimeMessage reply = new MimeMessage((Session) null);
		reply.setText("Thanks.\n> Generated file in attachment << Transaction.axs.zip >>");
		confirm.deliver(reply);
		assertEquals("Exported transactions: 2", run(d, mailSettings()));
		MimeMessage sent = mail.getReceivedMessagesForDomain("hr@127.0.0.1")[0];
		// Part 0 is the text and part 1 the attachment, which is the working file zipped as
		// Transaction.axs.zip.
		assertEquals("Transaction.axs.zip", ((Multipart) sent.getContent()).getBodyPart(1).getFileName());
		// the quoted reply confirmed the file, the mail's queue is empty again, and no warning went out
		assertTrue(Files.exists(d.resolve("confirmed/Transaction.axs.zip")));
		assertEquals(0, d.resolve("work").toFile().list().length);
		assertEquals(0, d.resolve("sent").toFile().list().length);
		assertEquals(0, mailsTo("admin@127.0.0.1"));
		assertEquals(0, queued());
	}

	@Test
	void aReplyQuotedTwiceConfirmsTheFile() throws Exception
	{
		// The same flow, but the name line is quoted twice (">>"), and it must still confirm the
		// file.
		queueTwoTransits();
		MimeMessage reply = new MimeMessage((Session) null);
		reply.setText("Ok.\n>> Generated file in attachment << Transaction.axs.zip >>");
		mail.setUser("confirm@127.0.0.1", "confirm", "cpw").deliver(reply);
		assertEquals("Exported transactions: 2", run(d, mailSettings()));
		assertTrue(Files.exists(d.resolve("confirmed/Transaction.axs.zip")));
		assertEquals(0, queued());
	}

	/**
	 * Builds the confirmation queue by hand to test its time windows, without any export of
	 * transits.
	 */
	@Test
	void popTimeWindowsAndPurge() throws Exception
	{
		// 1 hour to confirm, 5 guard days, 3 sends at most
		long now = System.currentTimeMillis();
		Attach queue = new Attach(d.toString());
		// Each row is name, send time in ms and send count: 1800000 ms is 30 minutes, 7200000 ms
		// is 2 hours, and 6 × 86400000 ms is 6 days.
		String[][] units = { { "recent.zip", "" + (now - 1800000L), "0" }, { "late.zip", "" + (now - 7200000L), "0" },
				{ "old.zip", "" + (now - 6 * 86400000L), "0" }, { "tried.zip", "" + (now - 7200000L), "3" },
				{ "answered.zip", "" + (now - 7200000L), "1" } };
		for (String[] u : units) {
			// Units with a send count of 0 sit in sent, and those already sent again sit in
			// notconfirmed.
			String where = u[2].equals("0") ? "sent" : "notconfirmed";
			Files.createDirectories(d.resolve(where));
			Files.writeString(d.resolve(where).resolve(u[0]), u[0]);
			// The send time is stored as text in the dd/MM/yy:kk:mm:ss:SS pattern, along with the
			// send count.
			queue.setUnit(new AttachUnit(u[0], new SimpleDateFormat("dd/MM/yy:kk:mm:ss:SS").format(new Date(Long.parseLong(u[1]))),
					Integer.parseInt(u[2])));
		}
		// Written under d, the same path Attach is later loaded from at the end of the test.
		queue.store();
		GreenMailUser confirm = mail.setUser("confirm@127.0.0.1", "confirm", "cpw");
		MimeMessage reply = new MimeMessage((Session) null);
		MimeBodyPart attachment = new MimeBodyPart();
		// This reply confirms answered.zip by carrying the file as an attachment, not by quoting
		// its name.
		attachment.attachFile(d.resolve("notconfirmed/answered.zip").toFile());
		reply.setContent(new MimeMultipart(attachment));
		confirm.deliver(reply);
		// Sets a one-hour window: recent.zip (30 minutes) is inside it; late.zip, tried.zip and
		// answered.zip (2 hours) are past it.
		run(d, mailSettings() + "transaction.check.hoursBeyoundControl=1\n");
		// purged: past the guard days (from the sent folder) and past the maximum sends
		assertFalse(Files.exists(d.resolve("sent/old.zip")));
		assertFalse(Files.exists(d.resolve("notconfirmed/tried.zip")));
		// the reply carrying the attachment confirmed it
		assertTrue(Files.exists(d.resolve("confirmed/answered.zip")));
		// within the hour: left alone; past it: moved, warned about and sent again
		assertTrue(Files.exists(d.resolve("sent/recent.zip")));
		assertTrue(Files.exists(d.resolve("notconfirmed/late.zip")));
		// Only the first warning is read; its text part must list late.zip and not recent.zip.
		MimeMessage warning = mail.getReceivedMessagesForDomain("admin@127.0.0.1")[0];
		String text = (String) ((Multipart) warning.getContent()).getBodyPart(0).getContent();
		assertTrue(text.contains("late.zip") && !text.contains("recent.zip"), text);
		assertEquals(1, mailsTo("hr@127.0.0.1"));
		Attach stored = new Attach(d.toString());
		stored.load();
		// Only the two unconfirmed units inside the guard days remain in the stored queue.
		assertEquals("[late.zip, recent.zip]", stored.keySet().toString());
		// late.zip's send count rose from 0 to 1 with its resend.
		assertEquals(1, stored.getUnit("late.zip").getSend());
	}

	/**
	 * Each case leaves one file F<i> in work and enables a mix of channels; the expected names
	 * give the precedence. With FTP on (nothing listens on port 1), GPWEB is not used either.
	 * GPWEB wins over mail and shell, mail wins over shell, and shell runs alone.
	 */
	@Test
	void channelOrder() throws Exception
	{
		File script = d.resolve("shell.sh").toFile();
		// The script appends its first argument to shell.out, so that file's existence shows the
		// shell channel ran.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" >> " + d.resolve("shell.out") + "\n");
		script.setExecutable(true);
		String shell = "transaction.useshell=true\nshell.cmd=" + script + "\n";
		String email = "transaction.useemail=true\nmail.to=hr@127.0.0.1\nmail.storedir=" + d.resolve("sent") + "\n";
		String[] channels = { "transaction.useftp=true\nftp.host=127.0.0.1\nftp.port=1\n" + gpwebSettings("gppw"), gpwebSettings("gppw") + email + shell,
				email + shell, shell };
		String[] expected = { "none", "gpweb", "mail", "shell" };
		for (int i = 0; i < channels.length; i++) {
			Files.createDirectories(d.resolve("work"));
			Files.writeString(d.resolve("work/F" + i + ".axs"), "line");
			// The count before the run, so a new mail can be told apart from earlier iterations'
			// mails.
			int mails = mailsTo("hr@127.0.0.1");
			run(d, channels[i]);
			// Checked in precedence order; shell.out is never deleted, but shell is only expected
			// in the last case.
			String used = Files.exists(d.resolve("gpweb/F" + i + ".axs")) ? "gpweb"
					: mailsTo("hr@127.0.0.1") > mails ? "mail" : Files.exists(d.resolve("shell.out")) ? "shell" : "none";
			assertEquals(expected[i], used, channels[i]);
			// The failed FTP case leaves F0 in work; deleting it keeps later cases sending only
			// their own file.
			if (i == 0)
				Files.delete(d.resolve("work/F0.axs"));
		}
	}
}
