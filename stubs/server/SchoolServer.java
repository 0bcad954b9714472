// Stand-in for the school's server (https://admin.service.example), which can't be reached from here.
// Run from the project's root: java stubs/server/SchoolServer.java PORT
// It listens on 127.0.0.1, knows the students in stubs/server/roster.csv
// (email,name,orgId,sNumber[,photoUri]) and "emails" each PIN by printing it on its console.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolServer
{
	/**
	 * Filled before the server starts and only read afterwards.
	 */
	static Map<String, String[]> roster = new HashMap<>();
	static Map<String, String> pins = new ConcurrentHashMap<>();
	static SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get("stubs/server/roster.csv")))
		{
			// A plain split: fields cannot contain commas.
			String[] student = line.split(",");
			// A repeated email keeps its last line.
			roster.put(student[0], student);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/201204/json/a9677/digitalid", exchange -> {
			String email = query(exchange).get("email");
			if (roster.containsKey(email))
			{
				// %06d pads to six digits: 4217 becomes "004217".
				String pin = String.format("%06d", random.nextInt(1000000));
				// A new request replaces the earlier PIN, so only the latest works; it is not
				// removed after use.
				pins.put(email, pin);
				System.out.println("Email to " + email + ": your verification pin is " + pin);
				reply(exchange, "{result=1}");
			} else
			{
				reply(exchange, "{message=Email address is not valid}");
			}
		});
		server.createContext("/201204/json/a9677/pinconfirm", exchange -> {
			Map<String, String> query = query(exchange);
			String pin = pins.get(query.get("email"));
			// An email that never asked for a PIN has no entry and fails here.
			if (pin != null && pin.equals(query.get("pin")))
			{
				String[] student = roster.get(query.get("email"));
				reply(exchange, "{name=" + student[1] + ", orgId=" + student[2]
						+ ", sNumber=" + student[3]
						+ (student.length > 4 ? ", photoUri=" + student[4] : "") + "}");
			} else
			{
				reply(exchange, "{result=0, message=The pin is not correct}");
			}
		});
		server.start();
		System.out.println("School server stand-in on http://127.0.0.1:" + args[0]);
	}

	static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		// No query gives an empty map; a pair with no "=" gets "".
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			// Decodes "%40" back to "@" and "+" to a space.
			params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static void reply(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is of the UTF-8 bytes, not the characters.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
