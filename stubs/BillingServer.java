/*
 * Stand-in for the operator's billing server, for trying the MIDlet on this machine. It answers
 * ACE's requests as an account that has paid for nothing: no subscription, no authorization, no
 * purchase and no acknowledgement ever succeeds. Each answer is one DataOutputStream.writeUTF
 * string of key=value lines, the format ACE reads.
 *
 * Run: java stubs/BillingServer.java [port]   (port 8087 by default, as the manifest's MIDxlet-ACE-URL)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillingServer {
	static final String TERMS = "AGB\n\nEin Paket läuft für die angezeigte Zeit und verlängert sich, bis es gekündigt wird.\n\n"
			+ "Je nach Tarif können Verbindungsentgelte entstehen.";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ace/ace/", BillingServer::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String operation = path.substring(path.lastIndexOf('/') + 1);
		String body;
		switch (operation) {
		case "getsubstatus":
			body = "status=inactive\n";
			break;
		case "authorize":
			body = "authorization=false\nterms=" + URLEncoder.encode(TERMS, "UTF-8") + "\npk.count=2\n"
					+ "pk.0.name=" + URLEncoder.encode("Monats-Paket", "UTF-8") + "\npk.0.rate=2.99\npk.0.dur=1+month\n"
					+ "pk.0.event=false\npk.0.trial=false\npk.0.currency=EUR\npk.0.pkg=month\n"
					+ "pk.1.name=" + URLEncoder.encode("Vollversion", "UTF-8") + "\npk.1.rate=4.995\npk.1.dur=1+credit\n"
					+ "pk.1.event=true\npk.1.trial=false\npk.1.currency=EUR\npk.1.pkg=full\n";
			break;
		case "acknowledge":
			body = "acknowledged=false\n";
			break;
		default: // purchase, renew, verify
			body = "code=-1\nreasoncode=0\n";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(body);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes.toByteArray());
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
		start(port);
		System.out.println("Billing stand-in on http://127.0.0.1:" + port + "/ace/ace/ (answers unpaid)");
	}
}
