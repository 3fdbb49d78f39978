import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Jobs 1-3: the demo notice, the demo's end and the refused purchase, with the rules under them. */
public class BillingTest {
	static HttpServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BillingServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void firstStart() {
		Phone.reset();
	}

	static int state() {
		return Phone.get(Phone.ace(), "ACE_App_State");
	}

	static void waitForState(int state) throws InterruptedException {
		Phone.waitFor(() -> Phone.ace() != null && state() == state, "ACE state " + state);
	}

	@Test
	public void demoRunsCountDownUntilTheBuyNotice() throws Exception {
		for (int left = 3; left > 0; left--) {
			Phone.start("MIDxlet-ACE-URL", url);
			waitForState(9);
			String notice = Phone.text(Phone.ace().myTextBox);
			assertTrue(notice, notice.contains(">>  " + left + "  <<") && notice.contains("5 Minuten"));
			Phone.key(Phone.SOFT_LEFT);
			Phone.waitFor(() -> Phone.current() instanceof GameEngine, "the game");
		}
		Phone.start("MIDxlet-ACE-URL", url);
		waitForState(0);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
	}

	@Test
	public void demoTimeEndsWithTheExpiredScreen() throws Exception {
		Phone.startGame("MIDxlet-ACE-URL", url, "DEMO_TIME", "300");
		Phone.waitFor(() -> Phone.ace() != null && Phone.text(Phone.ace().myTextBox).contains("Testzeit ist leider abgelaufen"),
				"the expired screen");
		Phone.key(Phone.FIRE);
		assertEquals(10, state());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
	}

	/** From the demo notice through "Kaufen" and "Weiter" to the package list. */
	static void openPackages() throws Exception {
		Phone.start("MIDxlet-ACE-URL", url);
		waitForState(9);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, state());
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void purchaseIsRefusedByTheUnpaidServer() throws Exception {
		openPackages();
		assertEquals(2, state());
		Hashtable<?, ?> lines = Phone.ace().mySelectionBox.sbLines;
		assertTrue(lines.toString(), lines.contains(" Monats-Paket : 2,99 Euro") && lines.contains(" Vollversion : 5,00 Euro"));
		// Fire and "Auswaehlen" on the heading choose nothing
		Phone.key(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(2, state());
		Phone.key(Phone.DOWN, Phone.SOFT_RIGHT);
		assertEquals(4, state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(7, state());
		assertTrue(Phone.text(Phone.ace().myTextBox).contains("Erneuerung erforderlich"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(0, state());
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
	}

	@Test
	public void portalLinkEndsThroughPlatformRequest() throws Exception {
		openPackages();
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.SOFT_RIGHT);
		assertEquals(4, state());
		while (!Phone.ace().Ace_Close)
			Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
		assertTrue(((Wrap) Phone.midlet).doPlatformRequest);
	}

	@Test
	public void serverDownShowsTheConnectionError() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		Phone.start("MIDxlet-ACE-URL", "127.0.0.1:" + closed);
		waitForState(9);
		Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(7, state());
		assertTrue(Phone.text(Phone.ace().myTextBox).contains("keine Verbindung aufgebaut werden"));
	}

	@Test
	public void pricesHaveACommaAndTwoRoundedDecimals() throws Exception {
		Phone.start("MIDxlet-ACE-URL", url);
		ACE ace = Phone.ace();
		String[][] cases = { { "3", "3,00" }, { ".5", "0,50" }, { "1.", "1,00" }, { "2.5", "2,50" }, { "2.49", "2,49" },
				{ "2.494", "2,49" }, { "2.495", "2,50" }, { "2.045", "2,05" }, { "2.995", "3,00" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], Phone.call(ace, "getPrice", c[0]));
	}

	@Test
	public void responsesAreKeyValueLinesAndValuesAreUrlDecoded() throws Exception {
		Phone.start("MIDxlet-ACE-URL", url);
		ACE ace = Phone.ace();
		StringBuffer buffer = Phone.get(ace, "responseBuffer");
		buffer.append("status=inactive\nempty=\npk.0.name=Gro%C3%9Fes+Paket\nlast=x=y");
		Phone.call(ace, "parseACEResponse");
		Hashtable<?, ?> values = Phone.get(ace, "responseValues");
		assertEquals("inactive", values.get("status"));
		assertEquals(null, values.get("empty"));
		assertEquals("x=y", values.get("last"));
		assertEquals(" Großes Paket", ace.URLDecode((String) values.get("pk.0.name")));
	}
}
