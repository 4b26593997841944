/*
 * AppletHost: a plain stand-in for a browser's applet plug-in, which no machine here has. It is not
 * a browser: it reads an HTML page's first <applet> tag and its <param> tags, shows the applet in a
 * window and calls init() and start(). There is nothing to navigate, so showStatus and showDocument
 * print one line each to standard output. AppletContext members the applet never calls return
 * nothing.
 *
 * Usage: java -cp target/classes AppletHost example/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {
	static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	final URL page;
	final Map<String, String> params = new HashMap<>();
	final Frame frame = new Frame();
	final Applet applet;

	public static void main(String[] args) throws Exception {
		new AppletHost(new File(args[0]));
	}

	/** Loads the page, shows its applet at the tag's width x height, then calls init() and start(). */
	public AppletHost(File file) throws Exception {
		page = file.getAbsoluteFile().toURI().toURL();
		Matcher tag = APPLET.matcher(Files.readString(file.toPath()));
		if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + file);
		Map<String, String> attributes = attributes(tag.group(1));
		Matcher param = PARAM.matcher(tag.group(2));
		while (param.find()) {
			Map<String, String> p = attributes(param.group(1));
			params.put(p.get("name").toLowerCase(), p.get("value"));
		}
		String code = attributes.get("code").replaceFirst("\\.class$", "");
		applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);

		int width = Integer.parseInt(attributes.get("width"));
		int height = Integer.parseInt(attributes.get("height"));
		frame.setTitle(file.getName());
		frame.add(applet);
		frame.addNotify();
		Insets in = frame.getInsets();
		frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
		frame.validate();
		frame.addWindowListener(new WindowAdapter() {
			public void windowIconified(WindowEvent e) { applet.stop(); }
			public void windowDeiconified(WindowEvent e) { applet.start(); }
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	/** Attribute names in lower case, as browsers treat them. */
	static Map<String, String> attributes(String tag) {
		Map<String, String> found = new HashMap<>();
		Matcher m = ATTRIBUTE.matcher(tag);
		while (m.find()) {
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			found.put(m.group(1).toLowerCase(), value);
		}
		return found;
	}

	// AppletStub

	public boolean isActive() { return false; }

	public URL getDocumentBase() { return page; }

	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parameter names are case-insensitive. */
	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() { return this; }

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
		frame.pack();
	}

	// AppletContext

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

	public void showStatus(String status) { System.out.println("status: " + status); }

	public void showDocument(URL url) { System.out.println("showDocument: " + url); }

	public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }

	public AudioClip getAudioClip(URL url) { return null; }

	public Applet getApplet(String name) { return null; }

	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }

	public void setStream(String key, InputStream stream) {}

	public InputStream getStream(String key) { return null; }

	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
