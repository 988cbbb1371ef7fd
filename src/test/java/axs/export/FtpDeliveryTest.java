/*
 * Tests the FTP channel by reusing ExportChannelsTest's static run, queueTwoTransits and queued.
 * setUp starts an Apache FtpServer with three listeners on free ports: plain, explicit TLS and
 * implicit TLS. The TLS listeners share a keystore made by keytool. All three serve user exp/pw,
 * whose home is d/remote and who may write. ftpSettings builds the channel settings for one
 * listener. The tests check the upload into remote/in, the copy in sent and the emptied work
 * folder and queue. They also start an SSH server for key-based SFTP and check that failures leave
 * the file and the queue in place.
 */
package axs.export;

import static axs.export.ExportChannelsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

/** transaction.useftp: FtpManager through the FTP, FTPS and SFTP clients. */
class FtpDeliveryTest
{
	@TempDir
	Path d;
	/**
	 * Kept as a field so ftpSettings can read each listener's bound port after start.
	 */
	FtpServerFactory factory = new FtpServerFactory();
	FtpServer ftp;

	@BeforeEach
	void setUp() throws Exception
	{
		TestDb.reset();
		Files.createDirectories(d.resolve("remote/in"));
		File keystore = d.resolve("ks.p12").toFile();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keystore",
				keystore.getPath(), "-storepass", "secret", "-dname", "CN=127.0.0.1").start().waitFor();
		for (String name : new String[] { "plain", "explicit", "implicit" }) {
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(0);
			// The plain listener has no TLS; "implicit" starts TLS on connect, and "explicit"
			// leaves the client to upgrade.
			if (!name.equals("plain")) {
				SslConfigurationFactory ssl = new SslConfigurationFactory();
				ssl.setKeystoreFile(keystore);
				ssl.setKeystorePassword("secret");
				listener.setSslConfiguration(ssl.createSslConfiguration());
				listener.setImplicitSsl(name.equals("implicit"));
			}
			factory.addListener(name, listener.createListener());
		}
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("exp");
		user.setPassword("pw");
		user.setHomeDirectory(d.resolve("remote").toString());
		// Without write permission the client could not upload into the home folder.
		user.setAuthorities(List.<org.apache.ftpserver.ftplet.Authority> of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		ftp = factory.createServer();
		ftp.start();
	}

	@AfterEach
	void tearDown()
	{
		ftp.stop();
	}

	/**
	 * remotedir "in" is relative to the home d/remote, hence the remote/in checks; the timeout is
	 * 20, which the last test lowers to 1.
	 */
	String ftpSettings(String listener, String password)
	{
		return "transaction.useftp=true\nftp.host=127.0.0.1\nftp.port=" + factory.getListener(listener).getPort() + "\nftp.user=exp\nftp.password="
				+ password + "\nftp.remotedir=in\nftp.storedir=" + d.resolve("sent") + "\nftp.timeout=20\n";
	}

	@Test
	void ftpJob() throws Exception
	{
		queueTwoTransits();
		assertEquals("Exported transactions: 2", run(d, ftpSettings("plain", "pw")));
		assertTrue(Files.readString(d.resolve("remote/in/Transaction.axs")).contains("U001"));
		assertTrue(Files.exists(d.resolve("sent/Transaction.axs")));
		assertEquals(0, d.resolve("work").toFile().list().length);
		assertEquals(0, queued());
	}

	@Test
	void ftpsAndSftpClients() throws Exception
	{
		// An SFTP server on a free port that accepts public keys from d/authorized_keys and maps
		// its file system to d/remote, so "in" is again remote/in.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(d.resolve("hostkey"));
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(d.resolve("authorized_keys")));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(d.resolve("remote")));
		// The private key is encrypted with keypass, which the SFTP settings pass back; the public
		// key becomes the only authorized key.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		key.writePrivateKey(d.resolve("id_rsa").toString(), "keypass".getBytes());
		key.writePublicKey(d.resolve("authorized_keys").toString(), "exp");
		sshd.start();
		// Written after start because the port is known only then; the "[host]:port key" form is
		// how known_hosts names a non-default port.
		Files.writeString(d.resolve("known_hosts"),
				"[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic()) + "\n");
		// The three cases are explicit FTPS, implicit FTPS, and SFTP. The SFTP case keeps the FTP
		// settings but has its port replaced by the SSH server's and an empty password, since
		// login uses the key.
		String[] settings = { ftpSettings("explicit", "pw") + "ftp.ftps.enable=true\n",
				ftpSettings("implicit", "pw") + "ftp.ftps.enable=true\nftp.ftps.implicit=true\n",
				ftpSettings("plain", "").replaceFirst("ftp.port=\\d+", "ftp.port=" + sshd.getPort()) + "ftp.sftp.enable=true\nftp.sftp.KnownHosts="
						+ d.resolve("known_hosts") + "\nftp.sftp.pathname.private.key=" + d.resolve("id_rsa")
						+ "\nftp.sftp.pathname.private.key.password=keypass\n" };
		try {
			for (int i = 0; i < settings.length; i++) {
				// Each case writes its own F<i> with distinct content, so the read-back shows
				// which upload arrived.
				Files.createDirectories(d.resolve("work"));
				Files.writeString(d.resolve("work/F" + i + ".axs"), "line " + i);
				run(d, settings[i]);
				assertEquals("line " + i, Files.readString(d.resolve("remote/in/F" + i + ".axs")), settings[i]);
				assertTrue(Files.exists(d.resolve("sent/F" + i + ".axs")));
			}
		}
		finally {
			// Stopped in finally so a failed case does not leave the SSH server running.
			sshd.stop();
		}
	}

	@Test
	void refusedLoginAndTimeLimit() throws Exception
	{
		queueTwoTransits();
		// The refused login uploads nothing and leaves the file and both queue rows in place.
		run(d, ftpSettings("plain", "wrong"));
		assertEquals(0, d.resolve("remote/in").toFile().list().length);
		assertTrue(Files.exists(d.resolve("work/Transaction.axs")));
		assertEquals(2, queued());
		// a server that never answers: past ftp.timeout the scheduled run is interrupted
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String settings = ftpSettings("plain", "pw").replaceFirst("ftp.port=\\d+", "ftp.port=" + silent.getLocalPort());
			assertEquals("Export process interrupted, disconnect for connect timeout executed", run(d, settings.replace("ftp.timeout=20", "ftp.timeout=1")));
		}
		// The interrupted run also keeps the working file.
		assertTrue(Files.exists(d.resolve("work/Transaction.axs")));
	}
}
