/*
 * Tests the decoder end to end by running AxsDecode's main in a child JVM. Each run gets a
 * decoder.properties file that points at the host's test database and at folders inside a per-test
 * temp directory. Input arrives as DES-encrypted files in a folder, as zipped attachments in a
 * GreenMail POP3 mailbox, or as XML-RPC calls to a server the program keeps running. Assertions
 * read the rows in the transaction table, the files under out, and the run's console log. The last
 * test instead calls AxsTransit in-process to check how it parses and re-exports one line.
 */
package axs.export;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The decoder program, started through its main in a child JVM (the main ends with System.exit). */
class AxsDecodeTest
{
	/**
	 * JUnit supplies a fresh temporary folder for each test. config creates in, out and tmp inside
	 * it, and every child run writes its log to run.log here.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void reset() throws Exception
	{
		// The row assertions expect only the rows inserted by the current test's run, so the
		// database is reset before each test.
		TestDb.reset();
	}

	/** decoder.properties in the temp folder: the host's database from wsm.systemProperties, plus the given settings. */
	private Path config(String settings) throws Exception
	{
		Properties sys = new Properties();
		try (FileInputStream in = new FileInputStream(System.getProperty("wsm.systemProperties", "config/system.properties"))) {
			sys.load(in);
		}
		// database.jdbcHost is read as host:port, and the port falls back to 5432 when it is
		// missing. For example, db:6543 gives host db and port 6543.
		String[] host = sys.getProperty("database.jdbcHost").split(":");
		// Fixed lines turn on database output, set the out folder and the insert statement, and
		// send log4j to the console. The test's own settings are appended after them, with $DIR
		// replaced by the temp folder path.
		String text = "decoder.out.useDb=true\ndecoder.out.saveToDir=" + dir.resolve("out") + "\ndbase.jdbcHost=" + host[0]
				+ "\ndbase.jdbcPort=" + (host.length > 1 ? host[1] : "5432") + "\ndbase.jdbcDataBase=" + sys.getProperty("database.jdbcDatabase")
				+ "\ndbase.jdbcUserName=" + sys.getProperty("database.userName", "") + "\ndbase.jdbcPasswd=" + sys.getProperty("database.password", "")
				+ "\ntransaction.data.insstmt=insert into transaction (transit_type, event_timestamp, terminal_name, user_identifier, entry) values (?, ?, ?, ?, ?)"
				+ "\nlog4j.rootLogger=INFO, c\nlog4j.appender.c=org.apache.log4j.ConsoleAppender\nlog4j.appender.c.layout=org.apache.log4j.SimpleLayout\n"
				+ settings.replace("$DIR", dir.toString());
		// The in, out and tmp folders must exist before the program starts.
		for (String d : new String[] { "in", "out", "tmp" })
			Files.createDirectories(dir.resolve(d));
		return Files.writeString(dir.resolve("decoder.properties"), text);
	}

	private Process start(Path cfg, String... jvmArgs) throws Exception
	{
		// Uses the test's own java binary and class path, and passes the settings file as the
		// cfgFile system property.
		List<String> cmd = new Vector<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-DcfgFile=" + cfg));
		// Extra JVM arguments go before the main class name, so they are read as -D options rather
		// than program arguments.
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("axs.export.AxsDecode");
		// Standard error is merged into standard output, and both go to run.log, which runMain and
		// the polling loops read back.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
	}

	/** Runs the main to its end and returns its log. */
	private String runMain(Path cfg, String... jvmArgs) throws Exception
	{
		Process p = start(cfg, jvmArgs);
		// The run fails if it does not end within 60 seconds. The log is passed as the message of
		// the exit-code check so a failing run shows its output.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program ends");
		String log = Files.readString(dir.resolve("run.log"));
		assertEquals(0, p.exitValue(), log);
		return log;
	}

	private static String rows() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Rows are ordered by event_timestamp so the expected strings are stable. Each output line
		// is Arrays.toString of one row.
		for (Object[] r : TestDb.query("select transit_type, event_timestamp, terminal_name, user_identifier, entry from transaction order by event_timestamp"))
			sb.append(Arrays.toString(r)).append('\n');
		return sb.toString();
	}

	private String read(String path) throws Exception
	{
		return Files.readString(dir.resolve(path));
	}

	private static int freePort() throws Exception
	{
		// Binding port 0 makes the system pick a free port. The port is released when the socket
		// closes and is then handed to the XML-RPC server.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void decodesTheFolderOfEncryptedExportFiles() throws Exception
	{
		// Each line holds a type, a timestamp, a terminal, a user and an entry flag. The single
		// line in b has an empty terminal.
		String a = "T;2024/03/01 08:00:00;Città;U1;1\nT;2024/03/01 17:00:00;Città;U1;0\n", b = "T;2024/03/02 08:00:00;;U2;1\n";
		// The settings read the in folder, decrypt with key k3y and use tmp as the decryption
		// folder.
		Path cfg = config("decoder.useDir=true\ndecoder.useDir.dirName=$DIR/in\ndecoder.decrypt=true\ndecoder.decrypt.key=k3y\ndecoder.decript.tmpDir=$DIR/tmp\n");
		for (String[] f : new String[][] { { "a.txt", a }, { "b.txt", b } })
			try (OutputStream w = new DesOutPutStream(Files.newOutputStream(dir.resolve("in").resolve(f[0])), "k3y").getWriter()) {
				w.write(f[1].getBytes(StandardCharsets.UTF_8));
			}
		// An existing out/a.txt checks that decoded output is appended to the file rather than
		// replacing it.
		Files.writeString(dir.resolve("out/a.txt"), "OLD;già\n");

		String log = runMain(cfg);

		// Each input file is reported on its own: a.txt has two lines and b.txt has one.
		assertTrue(log.contains("Righe Trovate: 2. Righe Importate: 2") && log.contains("Righe Trovate: 1. Righe Importate: 1"), log);
		// Entry flags 1 and 0 are stored as true and false, and slash-separated timestamps are
		// stored as SQL timestamps.
		assertEquals("[T, 2024-03-01 08:00:00.0, Città, U1, true]\n[T, 2024-03-01 17:00:00.0, Città, U1, false]\n[T, 2024-03-02 08:00:00.0, , U2, true]\n", rows());
		assertEquals("OLD;già\n" + a, read("out/a.txt"), "appended to the output already there");
		assertEquals(b, read("out/b.txt"));
		// A total of zero means both the in folder and the tmp folder were emptied.
		assertEquals(0, dir.resolve("in").toFile().list().length + dir.resolve("tmp").toFile().list().length);
	}

	@Test
	void decodesTheZippedAttachmentsOfTheMailbox() throws Exception
	{
		// The POP3 server uses a dynamic port, which is passed to the child JVM as mail.pop3.port.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort());
		mail.start();
		try {
			Files.writeString(dir.resolve("export.txt"), "T;2024/03/05 08:00:00;gate5;U5;1\n");
			// Zips export.txt and deletes the plain file, so only the archive exists to attach.
			new FileZipper(dir.resolve("export.txt").toString(), dir.resolve("export.txt.zip").toString()).zipFile(9, true);
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			MimeMultipart mp = new MimeMultipart();
			// The same archive is attached twice. The second copy has a name that steps out of the
			// mail folder and must not be written there.
			for (String name : new String[] { "export.txt.zip", "../outside.zip" }) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(dir.resolve("export.txt.zip").toFile())));
				part.setFileName(name);
				mp.addBodyPart(part);
			}
			msg.setContent(mp);
			msg.saveChanges();
			mail.setUser("decoder", "pw").deliver(msg);
			Path cfg = config("decoder.email=true\ndecoder.email.tmpDir=$DIR/mail\nmail.pop3.host=127.0.0.1\nmail.user=decoder\nmail.password=pw\n"
					+ "mail.provider=pop3\ndecoder.unzip=true\ndecoder.unzip.tmpDir=$DIR/tmp\n");
			Files.createDirectories(dir.resolve("mail"));

			runMain(cfg, "-Dmail.pop3.port=" + mail.getPop3().getPort());

			assertEquals("[T, 2024-03-05 08:00:00.0, gate5, U5, true]\n", rows());
			assertEquals("T;2024/03/05 08:00:00;gate5;U5;1\n", read("out/export.txt"));
			// outside.zip would appear in the temp root if the decoder had followed ../ out of
			// decoder.email.tmpDir.
			assertFalse(new File(dir.toFile(), "outside.zip").exists(), "a name leaving decoder.email.tmpDir is refused");
			// An empty mailbox shows that the processed message was removed from the server.
			assertEquals(0, mail.getReceivedMessages().length, "messages deleted");
		}
		finally {
			mail.stop();
		}
	}

	@Test
	void aMessageWhoseAttachmentCannotBeSavedStaysInTheMailbox() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort());
		mail.start();
		try {
			MimeBodyPart part = new MimeBodyPart();
			part.setText("T;2024/03/05 08:00:00;gate5;U5;1\n");
			part.setFileName("export.txt");
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			msg.setContent(new MimeMultipart(part));
			msg.saveChanges();
			mail.setUser("decoder", "pw").deliver(msg);
			// decoder.email.tmpDir does not exist, so the attachment cannot be saved
			runMain(config("decoder.email=true\ndecoder.email.tmpDir=$DIR/none\nmail.pop3.host=127.0.0.1\nmail.user=decoder\nmail.password=pw\n"),
					"-Dmail.pop3.port=" + mail.getPop3().getPort());

			// The message is still on the server because its attachment was never saved.
			assertEquals(1, mail.getReceivedMessages().length);
		}
		finally {
			mail.stop();
		}
	}

	@Test
	void xmlRpcServerHandlesEachFileOnceComplete() throws Exception
	{
		int port = freePort();
		Files.createDirectories(dir.resolve("rpc"));
		Files.createDirectories(dir.resolve("rpcx"));
		// The XML-RPC server does not end on its own, so start is used instead of runMain, and the
		// process is destroyed in finally.
		Process p = start(config("decoder.xmlrpc=true\nxmlrpc.port=" + port + "\nxmlrpc.savePath=$DIR/rpc\n"));
		try {
			// Polls run.log up to 300 times at 100 ms intervals, about 30 seconds, for the
			// readiness message.
			for (int i = 0; i < 300 && !read("run.log").contains("XML-RPC pronto"); i++)
				Thread.sleep(100);
			XmlRpcClient client = new XmlRpcClient("http://127.0.0.1:" + port + "/RPC2");
			byte[] one = "T;2024/03/07 08:00:00;gate7;U7;1\n".getBytes(StandardCharsets.UTF_8);
			byte[] two = "T;2024/03/07 09:00:00;gate7;U8;0\nT;2024/03/07 10:00:00;gate7;U8;1\n".getBytes(StandardCharsets.UTF_8);

			// saveFile takes the bytes and a file name and returns the byte count. A single
			// complete file is decoded into out straight away.
			assertEquals(one.length, client.execute("FileReceiver.saveFile", new Vector<Object>(List.of(one, "one.txt"))));
			assertEquals(new String(one, StandardCharsets.UTF_8), read("out/one.txt"));
			// The arguments are the chunk, its length, the name, the total length and a flag,
			// which is true on this first chunk and false on the last. After 10 bytes the file
			// sits in rpc but is not yet handled.
			client.execute("FileReceiver.appendFile", new Vector<Object>(List.of(Arrays.copyOf(two, 10), 10, "two.txt", two.length, true)));
			assertTrue(Files.exists(dir.resolve("rpc/two.txt")) && Files.notExists(dir.resolve("out/two.txt")), "not handled before complete");
			// This chunk brings the file to its declared total length, after which it is decoded
			// into out and its two lines reach the database.
			client.execute("FileReceiver.appendFile", new Vector<Object>(List.of(Arrays.copyOfRange(two, 10, two.length), two.length - 10, "two.txt", two.length, false)));
			assertEquals(new String(two, StandardCharsets.UTF_8), read("out/two.txt"));
			assertEquals("[T, 2024-03-07 08:00:00.0, gate7, U7, true]\n[T, 2024-03-07 09:00:00.0, gate7, U8, false]\n[T, 2024-03-07 10:00:00.0, gate7, U8, true]\n", rows());

			// a sibling folder whose name starts with the save path's is outside it too
			assertThrows(XmlRpcException.class, () -> client.execute("FileReceiver.saveFile", new Vector<Object>(List.of(one, "../rpcx/x.txt"))));
			// The rpcx folder is still empty, so the refused call wrote nothing there.
			assertEquals(0, dir.resolve("rpcx").toFile().list().length);
		}
		finally {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void aMissingSettingsFileEndsTheProgramWithAnError() throws Exception
	{
		// No settings file is written, so the program fails during initialization and must exit
		// with a non-zero code.
		Process p = start(dir.resolve("missing.properties"));
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertNotEquals(0, p.exitValue());
		assertTrue(read("run.log").contains("Impossibile Inizializzare l'applicazione."), read("run.log"));
	}

	@Test
	void aWrongOrMissingKeyLeavesEachEncryptedFileInTheInputFolder() throws Exception
	{
		// The base settings leave out the key. The loop below first adds a wrong key and then adds
		// none.
		String settings = "decoder.useDir=true\ndecoder.useDir.dirName=$DIR/in\ndecoder.decrypt=true\ndecoder.decript.tmpDir=$DIR/tmp\n";
		config(settings);
		for (String f : new String[] { "a.txt", "b.txt" })
			try (OutputStream w = new DesOutPutStream(Files.newOutputStream(dir.resolve("in").resolve(f)), "k3y").getWriter()) {
				w.write(("T;2024/03/01 08:00:00;gate;U1;1\n" + f).getBytes(StandardCharsets.UTF_8));
			}
		for (String key : new String[] { "decoder.decrypt.key=wrong\n", "" }) {
			String log = runMain(config(settings + key));
			// Each run must still end normally, leave both encrypted files in the in folder and
			// insert no rows.
			assertTrue(log.contains("Fine Procedura di decode"), log);
			assertEquals(List.of("a.txt", "b.txt"), List.of(dir.resolve("in").toFile().list()).stream().sorted().toList());
			assertEquals("", rows());
		}
	}

	@Test
	void endsWithAnErrorWithoutInputKind() throws Exception
	{
		// With no input kind enabled, the program logs the error and still exits with 0, which
		// runMain checks.
		String log = runMain(config(""));
		assertTrue(log.contains("ERROR - Selezionare una tipologia di input nel file di config."), log);
	}

	@Test
	void initReadsTheLineTheExportWrites()
	{
		// AxsTransit is built with only the field separator set, so the default timestamp format
		// and entry values apply.
		GenConfig cfg = new GenConfig();
		cfg.setProperty("transaction.fldseparator", ";");
		AxsTransit t = new AxsTransit(cfg);
		assertTrue(t.init("T;2024/03/01 08:00:00;gate1;U1;1"));
		// export writes the fields back with a trailing separator.
		assertEquals("T;2024/03/01 08:00:00;gate1;U1;1;", t.export());
		assertTrue(t.init("T;2024/03/01 08:00:00;;U1;0"), "empty terminal");
		assertEquals("T;2024/03/01 08:00:00;;U1;0;", t.export());
		// A timestamp in another format does not parse, so init returns false.
		assertFalse(t.init("T;01.03.2024 08:00;gate1;U1;1"), "date not in the configured format");

		cfg.setProperty("transaction.data.flddatetime.format", "dd.MM.yyyy HH:mm");
		cfg.setProperty("transaction.data.fldtransit.true", "E");
		// With the true value set to E, the lowercase e is still read as an entry, and export
		// writes back the configured E.
		assertTrue(t.init("T;01.03.2024 08:00;gate1;U1;e"));
		assertTrue(t.isEntry());
		assertEquals("T;01.03.2024 08:00;gate1;U1;E;", t.export());
	}
}
