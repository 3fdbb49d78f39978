/*
 * Drives the billing front through the Phone harness against a local BillingServer. Each test
 * starts the MIDlet with the server's URL as MIDxlet-ACE-URL, presses keys and checks ACE's App
 * state and texts. Other tests read and call ACE's private members to check the price format,
 * response parsing and SelectionBox layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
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
		// The demo notice counts down the runs left over three starts: 3, then 2, then 1. The
		// fourth start lands in state 0 instead, where the left soft key ends the MIDlet.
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
		// A DEMO_TIME of 300 ms lets the demo timer fire soon after the game shows.
		Phone.start("MIDxlet-ACE-URL", url, "DEMO_TIME", "300");
		waitForState(9);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> {
			ACE ace = Phone.ace();
			return ace != null && ace.myTextBox != null && Phone.text(ace.myTextBox).contains("Testzeit ist leider abgelaufen");
		}, "the expired screen");
		// Fire only moves the expired screen on to state 10; the right soft key then ends the
		// MIDlet.
		Phone.key(Phone.FIRE);
		assertEquals(10, state());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
	}

	/** From the demo notice through "Kaufen" and "Weiter" to the package list. */
	static void openPackages() throws Exception {
		Phone.start("MIDxlet-ACE-URL", url);
		waitForState(9);
		// The first right soft key leads from the notice to state 0, and the second opens the list
		// that callers check as state 2.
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
		// One step down and a confirm reach state 4. The unpaid server answers the next confirm
		// with the renewal notice in state 7.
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
		// Down and fire are pressed until ACE sets Ace_Close, which ends the MIDlet with
		// doPlatformRequest set.
		while (!Phone.ace().Ace_Close)
			Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
		assertTrue(((Wrap) Phone.midlet).doPlatformRequest);
	}

	@Test
	public void serverDownShowsTheConnectionError() throws Exception {
		int closed;
		// Binding and then closing a socket gives a port with nothing listening, so the connection
		// fails.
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
		// Each pair is an input and its expected text. Missing digits are padded with zeros, and a
		// third decimal rounds half up, so 2.495 gives 2,50 and 2.995 carries to 3,00.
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
		// The buffer is filled by hand so that only parsing is tested. An empty value gives no
		// entry, and only the first '=' splits, so last keeps x=y. pk.0.name stays encoded until
		// URLDecode.
		buffer.append("status=inactive\nempty=\npk.0.name=Gro%C3%9Fes+Paket\nlast=x=y");
		Phone.call(ace, "parseACEResponse");
		Hashtable<?, ?> values = Phone.get(ace, "responseValues");
		assertEquals("inactive", values.get("status"));
		assertEquals(null, values.get("empty"));
		assertEquals("x=y", values.get("last"));
		assertEquals(" Großes Paket", ace.URLDecode((String) values.get("pk.0.name")));
	}

	/** The leftmost x of a black pixel in the box's row, painted on white. */
	static int textLeft(SelectionBox box, int row) {
		// One row of sbFontHeight pixels is scanned, starting 10 pixels down; if no black pixel is
		// found, sbWidth is returned.
		Image image = Image.createImage(box.sbWidth, box.sbHeight);
		box.paint(image.getGraphics());
		int[] rgb = new int[box.sbWidth * box.sbFontHeight];
		image.getRGB(rgb, 0, box.sbWidth, 0, 10 + row * box.sbFontHeight, box.sbWidth, box.sbFontHeight);
		int left = box.sbWidth;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) == 0)
				left = Math.min(left, i % box.sbWidth);
		return left;
	}

	@Test
	public void selectionListWrapsPaintsAndScrolls() throws Exception {
		Phone.start("MIDxlet-ACE-URL", url);
		ACE ace = Phone.ace();
		String[] chosen = { "none" };
		SelectionBox box = new SelectionBox(ace, link -> chosen[0] = link, Font.getDefaultFont());
		String word = "Verbindungsgebuehrenbestaetigung";
		// A last piece without a space stays whole, even when wider than the box
		box.setWidth(32 + box.sbFont.stringWidth(word) / 2);
		box.addSelection("a\n" + word);
		box.addSelection(word);
		box.prepare();
		assertEquals(3, box.sbLineCount);
		assertEquals(word, box.sbLines.get("sbLine1"));
		assertEquals(word, box.sbLines.get("sbLine2"));

		// A text line after a link's bullet starts where text alone does
		box.sbBullet = Image.createImage(6, 6);
		box.sbBulletWidth = 6;
		box.clear();
		box.setWidth(ace.getWidth());
		box.addSelection("Text");
		box.prepare();
		int alone = textLeft(box, 0);
		box.clear();
		box.addSelection(null, "Link", "r");
		box.addSelection("Text");
		box.prepare();
		assertEquals(alone, textLeft(box, 1));

		// Wrapped again narrower, the text's second line is no longer the link
		box.clear();
		box.addSelection("AAAA BBBB", "x", "r");
		box.prepare();
		box.setWidth(32 + box.sbFont.stringWidth("AAAA BBBB") - 1);
		box.prepare();
		assertEquals("BBBB", box.sbLines.get("sbLine1"));
		box.sbLineCursor = 1;
		box.chooseSelection();
		assertNull(chosen[0]);

		// Paging through text alone keeps the cursor in view
		box.clear();
		// The box holds three rows, so one paging key moves the offset by three. Two presses back
		// return it to 0.
		box.setHeight(20 + 3 * box.sbFontHeight);
		for (int i = 0; i < 8; i++)
			box.addSelection("Zeile " + i);
		box.prepare();
		box.key(ace.KeyRight);
		assertEquals(3, box.sbLineOffset);
		assertTrue(box.sbLineCursor >= 3 && box.sbLineCursor < 6);
		box.key(ace.KeyRight);
		box.key(ace.KeyLeft);
		box.key(ace.KeyLeft);
		assertEquals(0, box.sbLineOffset);
		assertTrue(box.sbLineCursor < 3);
	}
}
