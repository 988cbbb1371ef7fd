// Stand-in for the remote HR portal server: publishes, with javax.xml.ws.Endpoint on a local port,
// the three services the project's clients call (usws_fwbterminals, usws_fwbztsendstamps,
// hrut_fimportphoto) under /<webApp>/servlet/. Each checks user and password and stores what it
// receives in a folder.
package axs.stubs.hrportal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import localhost.ws.hrut_fimportphoto.HrutFimportphotoWS;
import localhost.ws.usws_fwbterminals.UswsFwbterminalsWS;
import localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsWS;

public class HrPortalServer
{
	private static String user;
	private static String password;
	private static File folder;
	private static final AtomicInteger counter = new AtomicInteger();

	/** HrPortalServer port webApp user password folder */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 5) {
			System.err.println("usage: HrPortalServer <port> <webApp> <user> <password> <folder>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], new File(args[4]));
		System.out.println("HR portal listening on http://127.0.0.1:" + server.getAddress().getPort() + "/" + args[1] + "/servlet/");
	}

	/** Starts the server on 127.0.0.1 (port 0: a free one) and returns it. */
	public static HttpServer start(int port, String webApp, String user, String password, File folder) throws Exception
	{
		HrPortalServer.user = user;
		HrPortalServer.password = password;
		HrPortalServer.folder = folder;
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String base = "/" + webApp + "/servlet/";
		Endpoint.create(new Terminals()).publish(server.createContext(base + "usws_fwbterminals"));
		Endpoint.create(new SendStamps()).publish(server.createContext(base + "usws_fwbztsendstamps"));
		Endpoint.create(new ImportPhoto()).publish(server.createContext(base + "hrut_fimportphoto"));
		server.start();
		return server;
	}

	private static boolean checkUser(String u, String p)
	{
		boolean ok = user.equals(u) && password.equals(p);
		if (!ok)
			System.out.println("refused: wrong user or password for " + u);
		return ok;
	}

	private static File store(String prefix, String name, byte[] data) throws Exception
	{
		File f = new File(folder, prefix + "_" + counter.incrementAndGet() + "_" + new File(name).getName());
		Files.write(f.toPath(), data);
		System.out.println("stored " + f);
		return f;
	}

	@WebService(endpointInterface = "localhost.ws.usws_fwbterminals.UswsFwbterminalsWS", serviceName = "usws_fwbterminalsWSService",
			portName = "usws_fwbterminalsWSPort", targetNamespace = "http://usws_fwbterminals.ws.localhost/")
	public static class Terminals implements UswsFwbterminalsWS
	{
		/** Stores the file (without its CDATA wrapping) and answers "true"; "false" on a failed check. */
		public String uswsFwbterminalsRun(String mUserName, String mPassword, String mCompany, String codiceAmbiente, String applicativo,
				String codiceTracciato, String codiceImpianto, String postazione, String nomeFile, String file)
		{
			if (!checkUser(mUserName, mPassword) || file == null)
				return "false";
			String text = file;
			if (text.startsWith("<![CDATA[") && text.endsWith("]]>"))
				text = text.substring(9, text.length() - 3);
			try {
				store("file", nomeFile, text.getBytes(StandardCharsets.UTF_8));
				return "true";
			}
			catch (Exception e) {
				return "false";
			}
		}
	}

	@WebService(endpointInterface = "localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsWS", serviceName = "usws_fwbztsendstampsWSService",
			portName = "usws_fwbztsendstampsWSPort", targetNamespace = "http://usws_fwbztsendstamps.ws.localhost/")
	public static class SendStamps implements UswsFwbztsendstampsWS
	{
		/** Parses the JSON stamps ({"stamps":[...]}), stores them and answers {"status":"OK"}. */
		public String uswsFwbztsendstampsRun(String mUserName, String mPassword, String mCompany, String panmacter, String pidsystem, String pstamps)
		{
			if (!checkUser(mUserName, mPassword))
				return "{\"status\":\"KO\",\"message\":\"wrong user or password\"}";
			try {
				JsonNode stamps = new ObjectMapper().readTree(pstamps).get("stamps");
				if (stamps == null || !stamps.isArray())
					return "{\"status\":\"KO\",\"message\":\"no stamps\"}";
				store("stamps", "stamps.json", pstamps.getBytes(StandardCharsets.UTF_8));
				return "{\"status\":\"OK\",\"stamps\":" + stamps.size() + "}";
			}
			catch (Exception e) {
				return "{\"status\":\"KO\",\"message\":\"cannot parse the stamps\"}";
			}
		}
	}

	@WebService(endpointInterface = "localhost.ws.hrut_fimportphoto.HrutFimportphotoWS", serviceName = "hrut_fimportphotoWSService",
			portName = "hrut_fimportphotoWSPort", targetNamespace = "http://hrut_fimportphoto.ws.localhost/")
	public static class ImportPhoto implements HrutFimportphotoWS
	{
		/** Decodes the Base64 photo, stores it and answers "true"; "false" on a failed check. */
		public String hrutFimportphotoRun(String mUserName, String mPassword, String mCompany, String pphotob64, String pididentifp,
				String pidsubject, String pidcompany)
		{
			if (!checkUser(mUserName, mPassword))
				return "false";
			try {
				store("photo", pidcompany + "_" + pidsubject + ".img", Base64.getDecoder().decode(pphotob64));
				return "true";
			}
			catch (Exception e) {
				return "false";
			}
		}
	}
}
