/*
 * Runs the scheduled image exporter through SchedulerRunner under configuration "img" and checks
 * the files, FTP uploads, web service calls and log lines it leaves. setUp empties the tables,
 * makes an img folder in the temp directory and sends the WSM and ImageExporter loggers to one
 * StringWriter. It also encodes a small PNG that serves as every image blob. image() and user()
 * insert images and the users pointing to them, and configure() stores the settings and clears the
 * log, so each run's log checks see only that run.
 */
package axs.export.image;

import static org.junit.jupiter.api.Assertions.*;

import axs.export.TestDb;
import axs.wsm.core.WSM;
import axs.wsm.data.DBManager;
import axs.wsm.scheduler.SchedulerRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import localhost.ws.hrut_fimportphoto.HrutFimportphotoWS;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageExporterTest
{
	@TempDir
	Path dir;
	Path img;
	/**
	 * One writer collects the output of both loggers, and tearDown detaches the appenders so they
	 * do not pile up across tests.
	 */
	StringWriter log = new StringWriter();
	static byte[] png;

	@BeforeEach
	void setUp() throws Exception
	{
		TestDb.reset();
		img = Files.createDirectory(dir.resolve("img"));
		WriterAppender a = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger("WSM").addAppender(a);
		Logger.getLogger("ImageExporter").addAppender(a);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", o);
		png = o.toByteArray();
	}

	@AfterEach
	void tearDown()
	{
		Logger.getLogger("WSM").removeAllAppenders();
		Logger.getLogger("ImageExporter").removeAllAppenders();
	}

	static void image(int id, int type, int subtype, String inserted, String updated) throws Exception
	{
		// The timestamps are text cast with ::timestamp in SQL, and a null updated time leaves
		// log_update null.
		TestDb.exec("insert into image (id, image_type, image_subtype, blob, log_insert, log_update) values (?, ?, ?, ?, ?::timestamp, ?::timestamp)",
				id, type, subtype, png, inserted, updated);
	}

	static void user(String table, String identifier, String last, String first, int imageId) throws Exception
	{
		// The table is internal_user or external_user. Company and subject derive from the image
		// id, so image 1's user has C1 and S1, which the HR portal test expects.
		TestDb.exec("insert into " + table + " (identifier, lastname, firstname, image_id, id_sub_comp, user_subject) values (?, ?, ?, ?, ?, ?)",
				identifier, last, first, imageId, "C" + imageId, "S" + imageId);
	}

	void configure(String props)
	{
		// Export is always enabled with the img folder, and props follows. The missing-folder test
		// repeats images.folder and expects the later value to count.
		TestDb.storeConfiguration("img", "IMAGES_EXPORT_CFG", "images.export.enabled=true\nimages.folder=" + img + "\n" + props);
		log.getBuffer().setLength(0);
	}

	static String run() throws Exception
	{
		// The first test expects null back from a run that exports normally.
		return SchedulerRunner.run("axs.export.image.ScheduledImageExporter", "img");
	}

	static List<String> files(Path d) throws Exception
	{
		try (var s = Files.list(d)) {
			return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void exportsNewImagesOfTheUserTypePageByPageAndStoresTheLastUpdate() throws Exception
	{
		// Against a lastupdate of 2020-01-01, image 1 is newer and exported under its insert date.
		// Image 2 is older but updated 2024-03-04, so it goes under that date. Image 3 is skipped
		// as old, image 4 as type 29 on an external user, and image 5 as subtype 2. A page size of
		// 1 still reaches both images.
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		image(2, 28, 1, "2019-01-01 00:00:00", "2024-03-04 10:00:00");
		image(3, 28, 1, "2019-01-01 00:00:00", null);
		image(4, 29, 1, "2024-01-02 10:00:00", null);
		image(5, 28, 2, "2024-01-02 10:00:00", null);
		user("internal_user", "AB1234", "Rossi", "Mario Luigi", 1);
		user("internal_user", "AB5678", "Bianchi", "Anna", 2);
		user("internal_user", "AB0003", "Neri", "Ugo", 3);
		user("external_user", "EX0004", "Verdi", "Gino", 4);
		user("internal_user", "AB0005", "Gialli", "Eva", 5);
		configure("images.lastupdate=2020-01-01 00:00:00\nimages.page.size=1\nimages.filename.names=true\n"
				+ "images.filename.cut.position=2\nimages.jpeg.dpi=300\n");
		assertNull(run());
		// With names on and cut position 2, AB1234 becomes 1234 after the last and first names,
		// and the space in Mario Luigi becomes an underscore.
		assertEquals(List.of("20240102-Rossi.Mario_Luigi.1234.jpg", "20240304-Bianchi.Anna.5678.jpg"), files(img));
		byte[] jpg = Files.readAllBytes(img.resolve("20240102-Rossi.Mario_Luigi.1234.jpg"));
		// In a JFIF file, bytes 14 and 15 hold the X density big-endian, so the value must equal
		// images.jpeg.dpi.
		assertEquals(300, (jpg[14] & 255) << 8 | jpg[15] & 255, "JFIF X density");
		Properties stored = new Properties();
		stored.load(new java.io.StringReader(WSM.getConfigurationBean("img").getContents()));
		// The run writes a newer lastupdate back into the stored configuration, so the second run
		// below finds nothing.
		assertNotEquals("2020-01-01 00:00:00", stored.getProperty("images.lastupdate"));

		for (String f : files(img))
			Files.delete(img.resolve(f));
		run();
		assertEquals(List.of(), files(img));
	}

	@Test
	void sendsTheFolderByFtpWithoutDateAndMovesSentFiles() throws Exception
	{
		Path remote = Files.createDirectory(dir.resolve("remote"));
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("u");
		u.setPassword("p");
		u.setHomeDirectory(remote.toString());
		u.setAuthorities(List.of(new WritePermission()));
		sf.getUserManager().save(u);
		FtpServer server = sf.createServer();
		server.start();
		try {
			// The listener was built with port 0. The port it actually bound is read after start
			// and written into the configuration.
			int port = ((DefaultFtpServer) server).getListener("default").getPort();
			image(1, 28, 1, "2024-01-02 10:00:00", null);
			user("internal_user", "AB1234", "Rossi", "Mario", 1);
			// A file already in the folder is uploaded too.
			Files.write(img.resolve("20230101-old.jpg"), png);
			// A zero-byte file reaches neither the remote nor the sent folder, yet the folder ends
			// up empty.
			Files.createFile(img.resolve("empty.jpg"));
			configure("images.ftp.enable=true\nimages.ftp.host=127.0.0.1\nimages.ftp.port=" + port
					+ "\nimages.ftp.user=u\nimages.ftp.password=p\nimages.ftp.date.in.name=false\nimages.store.folder=" + dir.resolve("sent") + "\n");
			run();
			// With date.in.name=false, only the remote names lose the date prefix, for example
			// 20230101-old.jpg goes up as old.jpg. The sent folder keeps the local names.
			assertEquals(List.of("AB1234.jpg", "old.jpg"), files(remote));
			assertEquals(List.of("20230101-old.jpg", "20240102-AB1234.jpg"), files(dir.resolve("sent")));
			assertEquals(List.of(), files(img));
		}
		finally {
			server.stop();
		}
	}

	@WebService(serviceName = "hrut_fimportphotoWSService", portName = "hrut_fimportphotoWSPort",
			targetNamespace = "http://hrut_fimportphoto.ws.localhost/", endpointInterface = "localhost.ws.hrut_fimportphoto.HrutFimportphotoWS")
	public static class Portal implements HrutFimportphotoWS
	{
		/**
		 * Static and never cleared. Only this class's one HR portal test reads it.
		 */
		static final List<String> received = new ArrayList<String>();

		public String hrutFimportphotoRun(String user, String password, String env, String photo, String identifier, String subject, String company)
		{
			received.add(user + " " + password + " " + identifier + " " + company + " " + subject + " " + photo);
			return "true";
		}
	}

	@Test
	void pushesEachPhotoToTheHrPortal() throws Exception
	{
		int port;
		// A socket on port 0 finds a free port and is closed so the endpoint can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The path starts with the row's web_app_name 'hr', and the port matches the one stored in
		// the row.
		Endpoint ep = Endpoint.publish("http://127.0.0.1:" + port + "/hr/servlet/hrut_fimportphoto", new Portal());
		try {
			TestDb.exec("insert into hr_portal (name, host_name, host_port, web_app_name, user_name, password) values ('hr', '127.0.0.1', ?, 'hr', 'u', 'p')", port);
			image(1, 28, 1, "2024-01-02 10:00:00", null);
			user("internal_user", "AB1234", "Rossi", "Mario", 1);
			configure("images.hrportal.enable=true\n");
			run();
			// The full identifier AB1234 is sent, not cut, and the photo is the Base64 of the
			// stored PNG bytes.
			assertEquals(List.of("u p AB1234 C1 S1 " + Base64.getEncoder().encodeToString(png)), Portal.received);
			assertTrue(log.toString().contains("Photo exported for user company C1 and subject S1"), log.toString());
			assertEquals(List.of(), files(img));
		}
		finally {
			ep.stop();
		}
	}

	@Test
	void prePostCommandsPulseEventsAndRefusedCombinations() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		user("internal_user", "AB1234", "Rossi", "Mario", 1);
		String pre = "images.command.pre=touch " + dir.resolve("pre") + "\n";
		// Each string enables two of archive, FTP and HR portal. For each, the pre command must
		// not run, and pulse 415 must be logged without 416.
		for (String refused : new String[] { "images.archive.enable=true\nimages.ftp.enable=true\n",
				"images.hrportal.enable=true\nimages.ftp.enable=true\n", "images.hrportal.enable=true\nimages.archive.enable=true\n" }) {
			configure(pre + refused);
			run();
			assertFalse(Files.exists(dir.resolve("pre")), refused);
			assertTrue(log.toString().contains("Pulse event 415") && !log.toString().contains("Pulse event 416"), refused);
		}
		// A missing pre command with exit.on.error set writes no file and logs no pulse 416.
		configure("images.command.pre=/nonexistent/command\nimages.command.pre.exit.on.error=true\n");
		run();
		assertEquals(List.of(), files(img));
		assertFalse(log.toString().contains("Pulse event 416"));

		configure("images.page.size=x\n");
		run();
		assertTrue(log.toString().contains("Pulse event 417"), log.toString());

		configure(pre + "images.command.post=touch " + dir.resolve("post") + "\nimages.command.logger.enable=true\n");
		run();
		assertEquals(List.of("img", "post", "pre"), files(dir));
		assertEquals(List.of("20240102-AB1234.jpg"), files(img));
		assertTrue(log.toString().contains("Pulse event 416"));
	}

	@Test
	void configLoadTakesTheDatabaseKeysFromTheHostsSystemProperties() throws Exception
	{
		// The config names the host's system properties file, and the four database keys must come
		// through with the values DBManager holds.
		Path f = Files.writeString(dir.resolve("c.properties"), "images.folder=x\nsystemproperties.path=" + DBManager.getSystemPropertiesPath() + "\n");
		Config c = new Config(f.toString());
		assertTrue(c.load());
		assertEquals("x", c.getProperty("images.folder"));
		for (String k : new String[] { "database.jdbcDatabase", "database.jdbcHost", "database.userName", "database.password" })
			assertEquals(DBManager.getSystemProperties().getProperty(k), c.getProperty(k), k);
		assertFalse(new Config(dir.resolve("missing").toString()).load());
	}

	@Test
	void aFailingImageReadEndsTheExport() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		// No user row exists and the page size is -1. The 30 second bound fails the test if the
		// run never ends, and the log must report the failed read.
		configure("images.page.size=-1\n");
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run());
		assertTrue(log.toString().contains("Cannot read image"), log.toString());
	}

	@Test
	void aLoggedScriptWritingMuchToItsErrorStreamDoesNotHang() throws Exception
	{
		// The script writes 30000 lines to its error stream before printing done. The bound fails
		// the test if the run blocks, and both the output line and the last error line must reach
		// the log.
		Path script = Files.writeString(dir.resolve("noisy.sh"), "seq 30000 >&2\necho done\n");
		configure("images.command.pre=sh " + script + "\nimages.command.logger.enable=true\n");
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run());
		assertTrue(log.toString().contains("Line =  done") && log.toString().contains("30000"), log.toString());
	}

	@Test
	void aPreCommandExitingWithAnErrorStopsTheExportOnExitOnError() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		user("internal_user", "AB1234", "Rossi", "Mario", 1);
		// The false command exits with a non-zero status, so nothing is exported.
		configure("images.command.pre=false\nimages.command.pre.exit.on.error=true\n");
		run();
		assertEquals(List.of(), files(img));
		assertFalse(log.toString().contains("Pulse event 416"));
	}

	@Test
	void configLoadTakesASystemPropertiesFileWithoutThePassword() throws Exception
	{
		// There is no database.password key, yet load succeeds and the other keys are read.
		Path sys = Files.writeString(dir.resolve("sys.properties"), "database.jdbcHost=h:5432\ndatabase.jdbcDatabase=d\ndatabase.userName=u\n");
		Config c = new Config(Files.writeString(dir.resolve("c.properties"), "systemproperties.path=" + sys + "\n").toString());
		assertTrue(c.load());
		assertEquals("d", c.getProperty("database.jdbcDatabase"));
	}

	@Test
	void fileNameRules() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		image(2, 28, 1, "2024-01-02 10:00:00", null);
		image(3, 28, 1, "2024-01-02 10:00:00", null);
		user("internal_user", "AB1234", "Rossi", null, 1);
		user("internal_user", "A", "Neri", "Ugo", 2);
		user("internal_user", "AB0003", "De Luca", "Eva", 3);
		configure("images.archive.enable=true\nimages.filename.names=true\nimages.filename.cut.position=2\nimages.date.format=yyyy\n");
		run();
		// User 1 has no first name and gets just 1234.jpg. User 2's identifier A is shorter than
		// the cut position, so no file is written. The space in De Luca becomes an underscore, and
		// archive mode adds no date despite the yyyy format.
		assertEquals(List.of("1234.jpg", "De_Luca.Eva.0003.jpg"), files(img));
	}

	@Test
	void userTypeCodes() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		image(2, 29, 1, "2024-01-02 10:00:00", null);
		user("internal_user", "IN0001", "Rossi", "Mario", 1);
		user("external_user", "EX0002", "Verdi", "Gino", 2);
		// Each case gives images.user.type, the code getUserType must return and the expected
		// file: external_user picks 29, mixed-case Internal_User 28, and VISITOR 0 with no file.
		String[][] cases = { { "external_user", "29", "20240102-EX0002.jpg" }, { "Internal_User", "28", "20240102-IN0001.jpg" }, { "VISITOR", "0", null } };
		for (String[] c : cases) {
			configure("images.user.type=" + c[0] + "\n");
			// Run through the launcher rather than SchedulerRunner, so its user type can be read
			// afterwards.
			ImageExporterLauncher l = new ImageExporterLauncher();
			l.run(WSM.getConfigurationBean("img"));
			assertEquals(Short.parseShort(c[1]), l.getUserType(), c[0]);
			assertEquals(c[2] == null ? List.of() : List.of(c[2]), files(img), c[0]);
			for (String f : files(img))
				Files.delete(img.resolve(f));
		}
	}

	@Test
	void formatFollowsTheExtension() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		user("internal_user", "AB1234", "Rossi", "Mario", 1);
		// Each case gives the extension, the file name and the ImageIO format. Without a dot the
		// extension is appended as it stands and still picks PNG, and upper-case .JPG picks JPEG.
		String[][] cases = { { ".png", "AB1234.png", "png" }, { "png", "AB1234png", "png" }, { ".JPG", "AB1234.JPG", "JPEG" },
				{ ".bmp", "AB1234.bmp", "bmp" } };
		for (String[] c : cases) {
			configure("images.archive.enable=true\nimages.extension=" + c[0] + "\nimages.jpeg.dpi=96\n");
			run();
			Path f = img.resolve(c[1]);
			assertEquals(List.of(c[1]), files(img), c[0]);
			try (var in = ImageIO.createImageInputStream(f.toFile())) {
				assertEquals(c[2], ImageIO.getImageReaders(in).next().getFormatName(), c[0]);
			}
			if (c[2].equals("JPEG"))
				assertEquals(96, Files.readAllBytes(f)[15], "JFIF density");
			Files.delete(f);
		}
	}

	@Test
	void aMissingFolderIsTheExportersOwnErrorAndNoFileIsWrittenBesideIt() throws Exception
	{
		image(1, 28, 1, "2024-01-02 10:00:00", null);
		user("internal_user", "AB1234", "Rossi", "Mario", 1);
		configure("images.folder=" + dir.resolve("missing") + "\nimages.lastupdate=2020-01-01 00:00:00\n");
		run();
		assertTrue(log.toString().contains("Does it exist folder"), log.toString());
		// Only img remains in the temp directory, so nothing was written beside the missing
		// folder.
		assertEquals(List.of("img"), files(dir));
	}
}
