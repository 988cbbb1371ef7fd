// Stand-in for the GPWEB platform's upload page: takes HttpSendTransitFile's multipart POST.
package axs.stubs.gpweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * GpwebServer port user password folder: listens on 127.0.0.1:port (0 = any free port) and, for a
 * POST on any path, checks the User and Password fields, stores the Transactions file in the
 * folder under its own name and answers 200; 401 on bad credentials, 400 without a file.
 */
public class GpwebServer
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 4) {
			System.err.println("usage: GpwebServer <port> <user> <password> <folder>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("GPWEB stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ storing in " + args[3]);
	}

	public static HttpServer start(int port, final String user, final String password, final File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, user, password, folder);
			}
			finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, String user, String password, File folder) throws IOException
	{
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
			answer(exchange, 400, "multipart POST expected");
			return;
		}
		// Bytes kept one to one as ISO-8859-1 characters.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
		Map<String, String> fields = new HashMap<String, String>();
		String fileName = null;
		String fileData = null;
		for (String part : text.split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			String name = attribute(headers, "name");
			if ("Transactions".equals(name)) {
				fileName = new File(attribute(headers, "filename")).getName();
				fileData = value;
			}
			else if (name != null) {
				fields.put(name, value);
			}
		}
		if (!user.equals(fields.get("User")) || !password.equals(fields.get("Password"))) {
			System.out.println("GPWEB: refused user " + fields.get("User"));
			answer(exchange, 401, "bad credentials");
			return;
		}
		if (fileName == null || fileName.isEmpty()) {
			answer(exchange, 400, "no Transactions file");
			return;
		}
		folder.mkdirs();
		Files.write(new File(folder, fileName).toPath(), fileData.getBytes(StandardCharsets.ISO_8859_1));
		System.out.println("GPWEB: stored " + fileName + " from terminal " + fields.get("TerminalCode") + " (" + fileData.length() + " bytes)");
		answer(exchange, 200, "OK");
	}

	private static String attribute(String headers, String key)
	{
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0)
			return null;
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static void answer(HttpExchange exchange, int code, String message) throws IOException
	{
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
