/*
 * JUnit tests that draw a 120x60 PNG with three coloured boxes on a dark background, write an HTML
 * page naming it, start EffectMenuTint through AppletHost and compare Robot screen captures with
 * the picture. setUp redirects standard output so the host's status and showDocument lines can be
 * matched, and collects exceptions thrown on any thread. open() must run before screen(), rgb() or
 * mouse(), which all read host. Checks poll with waitFor because the applet animates on its own
 * thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts EffectMenuTint through AppletHost, as the start does, on a 120x60 picture with a
 * red, a grey and a green box, and reads what the applet shows on the (virtual) screen.
 */
class EffectMenuTintTest {
	/**
	 * Values are 0xRRGGBB without alpha, so captured pixels are masked with 0xffffff before they
	 * are compared with these.
	 */
	static final int RED = 0xc82828, GREY = 0x808080, GREEN = 0x28a03c, BACKGROUND = 0x282828;
	/**
	 * Each row is x0, x1, y0, y1, colour, with both ends inclusive, so box 0 covers x 10..21,
	 * twelve pixels; open() passes the same bounds as box parameters.
	 */
	static final int[][] BOXES = {{10, 21, 10, 21, RED}, {40, 51, 10, 21, GREY}, {90, 101, 10, 21, GREEN}};
	/** Rows above the credit line, which the applet draws along the bottom once the pointer moves. */
	static final int TOP = 45;

	/**
	 * A fresh directory per test, so the page, menu.png and the resolved sub/c.html URL all live
	 * next to each other.
	 */
	@TempDir Path dir;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final List<Throwable> uncaught = new ArrayList<>();
	PrintStream stdout;
	BufferedImage picture;
	AppletHost host;
	Robot robot;

	@BeforeEach
	void setUp() throws Exception {
		stdout = System.out;
		// Autoflush puts each println in out at once, so printed() sees it without delay.
		System.setOut(new PrintStream(out, true));
		// Exceptions on the applet's thread would otherwise be printed and lost; collecting them
		// lets close() fail the test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			synchronized (uncaught) { uncaught.add(e); }
		});
		robot = new Robot();
		picture = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 120; x++) picture.setRGB(x, y, BACKGROUND);
		}
		for (int[] b : BOXES) {
			for (int y = b[2]; y <= b[3]; y++) {
				for (int x = b[0]; x <= b[1]; x++) picture.setRGB(x, y, b[4]);
			}
		}
		ImageIO.write(picture, "png", dir.resolve("menu.png").toFile());
	}

	@AfterEach
	void tearDown() throws Exception {
		try {
			// The finally block restores stdout and the handler even when close() fails its
			// assertion.
			close();
		} finally {
			System.setOut(stdout);
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	/**
	 * Fails on any exception the applet has thrown so far, then stops it on the event thread, as
	 * the host does when its window closes. stop() releases the images while the applet's thread
	 * may still be painting its last frame, so exceptions thrown then are waited for and dropped.
	 */
	void close() throws Exception {
		if (host == null) return;
		List<Throwable> thrown;
		// Snapshot taken before stop(), so exceptions from the last frame racing with stop() are
		// not counted.
		synchronized (uncaught) { thrown = new ArrayList<>(uncaught); }
		Thread thread = ((EffectMenuTint) host.applet).thread;
		EventQueue.invokeAndWait(() -> {
			host.applet.stop();
			host.applet.destroy();
			host.frame.dispose();
		});
		// Waits up to 5 s for the painting thread to end, so any late exception is already
		// collected before the clear below drops it.
		thread.join(5000);
		synchronized (uncaught) { uncaught.clear(); }
		host = null;
		assertTrue(thrown.isEmpty(), "uncaught: " + thrown);
	}

	/** Writes the page with the given style and regcode, and starts it in a new host. */
	void open(int style, String regcode) throws Exception {
		// A second open() in one test first checks and stops the previous applet.
		close();
		// The tag's 300x200 differs from the picture on purpose; the applet must resize itself to
		// 120x60.
		String page = "<html><body>\n<applet code=\"EffectMenuTint.class\" width=\"300\" height=\"200\">\n"
			+ param("file", "menu.png") + param("delay", "5") + param("step", "30") + param("style", "" + style)
			+ param("color", "0 0 255") + param("fontsize", "10") + param("maxscale", "3") + param("nboxes", "3")
			+ param("box0", "10 21 10 21|a.html|A|fa") + param("box1", "40 51 10 21|b.html|B|fb")
			+ param("box2", "90 101 10 21|sub/c.html|C|fc") + param("RegCode", regcode) + "</applet>\n</body></html>\n";
		File file = dir.resolve("page.html").toFile();
		Files.writeString(file.toPath(), page);
		host = new AppletHost(file);
		// Also waits out the resize, since shows() rejects a capture that is not 120x60.
		waitFor(() -> shows(60), "the picture");
	}

	static String param(String name, String value) {
		return "<param name=\"" + name + "\" value=\"" + value + "\">\n";
	}

	BufferedImage screen() {
		return robot.createScreenCapture(new Rectangle(host.applet.getLocationOnScreen(), host.applet.getSize()));
	}

	/** Whether the screen shows the picture's first rows unchanged. */
	boolean shows(int rows) {
		BufferedImage shot = screen();
		if (shot.getWidth() != 120 || shot.getHeight() != 60) return false;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 120; x++) {
				if (shot.getRGB(x, y) != picture.getRGB(x, y)) return false;
			}
		}
		return true;
	}

	int rgb(int x, int y) {
		return screen().getRGB(x, y) & 0xffffff;
	}

	void mouse(int id, int x, int y) throws Exception {
		// invokeAndWait returns only after the applet's listeners have run, so their status lines
		// can be asserted without waiting.
		EventQueue.invokeAndWait(() -> host.applet.dispatchEvent(
			new MouseEvent(host.applet, id, System.currentTimeMillis(), 0, x, y, 1, false)));
	}

	void waitFor(BooleanSupplier condition, String what) throws Exception {
		// Polls every 20 ms for up to 10 s; the failure message carries all captured output.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + "; output:\n" + out);
		}
	}

	boolean printed(String line) {
		// Matches whole lines only, so a status must equal the given text exactly.
		return out.toString().lines().anyMatch(line::equals);
	}

	@Test
	void loadResizesToThePictureAndShowsItUnchanged() throws Exception {
		open(1, "");
		assertEquals(120, host.applet.getWidth());
		assertEquals(60, host.applet.getHeight());
	}

	@Test
	void hoverTurnsTheBoxHueAndLeavesTheRestAlone() throws Exception {
		open(1, "");
		mouse(MouseEvent.MOUSE_MOVED, 15, 15);
		assertTrue(printed("status: (15,15)  a.html"), out.toString());
		Set<Integer> hues = new HashSet<>();
		for (int i = 0; i < 40; i++, Thread.sleep(5)) {
			BufferedImage shot = screen();
			hues.add(shot.getRGB(15, 15) & 0xffffff);
			// style 1 draws no outline: the box's edge is tinted like its inside
			assertEquals(shot.getRGB(12, 15), shot.getRGB(10, 15));
			for (int y = 0; y < TOP; y++) {
				for (int x = 0; x < 120; x++) {
					// Every pixel above TOP outside box 0 must stay as drawn while box 0 animates.
					if (x < 10 || x > 21 || y < 10 || y > 21) assertEquals(picture.getRGB(x, y), shot.getRGB(x, y), x + "," + y);
				}
			}
		}
		// At least three colours other than the original red must have been seen across the 40
		// captures.
		hues.remove(RED);
		assertTrue(hues.size() >= 3, "hues seen: " + hues);

		open(3, "");
		mouse(MouseEvent.MOUSE_MOVED, 15, 15);
		// Style 3 outlines the box in the color parameter "0 0 255", read at its left edge x=10.
		waitFor(() -> rgb(10, 15) == 0x0000ff, "the outline in the color parameter");
	}

	@Test
	void movingOntoNoBoxRestoresThePicture() throws Exception {
		open(1, "");
		mouse(MouseEvent.MOUSE_MOVED, 15, 15);
		waitFor(() -> rgb(15, 15) != RED, "the tint");
		mouse(MouseEvent.MOUSE_MOVED, 30, 30);
		// Only rows above TOP are compared, because the credit line may be drawn below them once
		// the pointer moves.
		waitFor(() -> shows(TOP), "the picture restored");
	}

	@Test
	void clickScrollsAndZoomsToTheNearestBoxThenShowsItsUrl() throws Exception {
		open(1, "");
		// (100,40) is in no box; box 2 (y 10..21, x 90..101) lies 19 rows above it, nearer than
		// the other two.
		mouse(MouseEvent.MOUSE_PRESSED, 100, 40);
		String url = dir.resolve("sub/c.html").toUri().toURL().toString();
		waitFor(() -> printed("showDocument: " + url + " fc"), "showDocument of box 2");
		Thread.sleep(50);
		// After the zoom, the point (60,30) in the middle of the applet shows box 2's green.
		assertEquals(GREEN, rgb(60, 30));
	}

	@Test
	void mouseExitShowsTheNoticeAndRestoresThePicture() throws Exception {
		open(3, "");
		mouse(MouseEvent.MOUSE_MOVED, 15, 15);
		waitFor(() -> rgb(10, 15) == 0x0000ff, "the outline");
		mouse(MouseEvent.MOUSE_EXITED, 130, 15);
		assertTrue(printed("status: EffectMenuTint (C) vendor.example 2006"), out.toString());
		// All 60 rows must match, so after the exit the bottom rows are restored as well.
		waitFor(() -> shows(60), "the picture restored");
	}

	@Test
	void withoutAValidCodeTheCreditLineIsPainted() throws Exception {
		for (String regcode : new String[] {"", "ABCDE12345"}) {
			open(1, regcode);
			mouse(MouseEvent.MOUSE_MOVED, 30, 30);
			waitFor(() -> {
				BufferedImage shot = screen();
				for (int y = TOP; y < 60; y++) {
					// Cyan is searched for only in rows TOP..59, where the credit line is drawn.
					for (int x = 0; x < 120; x++) if ((shot.getRGB(x, y) & 0xffffff) == (Color.cyan.getRGB() & 0xffffff)) return true;
				}
				return false;
			}, "the credit line with regcode '" + regcode + "'");
		}
	}

	@Test
	void restartAfterStopLoadsAgainAndHoverStillTints() throws Exception {
		open(1, "");
		// The host's window listener calls stop() on iconify and start() on deiconify; dispatching
		// the events directly needs no window manager.
		EventQueue.invokeAndWait(() -> host.frame.dispatchEvent(new WindowEvent(host.frame, WindowEvent.WINDOW_ICONIFIED)));
		EventQueue.invokeAndWait(() -> host.frame.dispatchEvent(new WindowEvent(host.frame, WindowEvent.WINDOW_DEICONIFIED)));
		mouse(MouseEvent.MOUSE_MOVED, 15, 15);
		waitFor(() -> rgb(15, 15) != RED, "the tint after a restart");
	}
}
