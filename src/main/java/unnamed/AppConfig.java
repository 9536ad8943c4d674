package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Application properties loader
 *
 */
public class AppConfig {

	/**
	 * Cached application properties
	 */
	private static Hashtable properties;

	/**
	 * Line buffer
	 */
	private static StringBuffer lineBuffer;

	/**
	 * Get property
	 * 
	 * @param key The name of property
	 * @return The value of property
	 */
	public static String getProperty(String key) {
		if (key != null) {
			// Loads lazily on first use; if the load fails, properties stays null or empty and
			// every later call retries the load.
			if (properties != null || loadProperties())
				return (String) properties.get(key);
			else
				return null;
		} else
			return null;
	}

	/**
	 * Load properties
	 * 
	 * @return True if load was successful, otherwise false
	 */
	public static boolean loadProperties() {
		InputStream istr = null;
		boolean result = false;

		// The table is replaced before reading, so a reload drops all earlier keys.
		properties = new Hashtable();

		try {
			final String fileURL = "/app.properties";
			// The leading slash makes the path absolute from the resource root of this class's
			// archive.
			istr = AppConfig.class.getResourceAsStream(fileURL);

			// If properties file exists then parse it
			if (istr != null) {
				parseStream(istr);
				result = true;
			} else
				result = false;

		} catch (Throwable t) {
			// Any failure, including a parse error, leaves properties null so the next getProperty
			// tries again.
			System.out.println("initProperties Error: " + t.toString());
			properties = null;
			result = false;
		} finally {
			try {
				if (istr != null)
					istr.close();
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Clear the line buffer
	 */
	private static void clearLineBuffer() {
		if (lineBuffer == null)
			lineBuffer = new StringBuffer();
		else
			lineBuffer.delete(0, lineBuffer.capacity());
	}

	/**
	 * Parses a name-value pair line of property stream: e.g. "name=value" If the
	 * name-value pair is found, then it is stored in the properties hashtable
	 * 
	 * @param istr The stream which represents properties
	 */
	private static synchronized void parseStream(InputStream istr) throws IOException {
		String kv[];
		String line;

		// Uses the platform default encoding; no charset is given.
		InputStreamReader streamReader = new InputStreamReader(istr);

		while ((line = readLine(streamReader)) != null) {
			// If the current line is not empty
			if (line.length() > 0) {
				// Read Java properties
				kv = StringUtils.split(line, "=", 1);
				// Lines without '=' are skipped; a repeated name keeps its last value.
				if (kv.length == 2) {
					properties.put(kv[0], kv[1]);
				}
			}
		}
	}

	/**
	 * Read a line from the stream reader
	 * 
	 * @param streamReader The stream which represents properties
	 * @return The line string which was read from the stream
	 */
	private static String readLine(InputStreamReader streamReader) throws IOException {
		int c;
		clearLineBuffer();

		while ((c = streamReader.read()) != -1) {
			// CR and LF each end a line, so CRLF yields an empty line in between, which
			// parseStream ignores.
			if ((c == '\r') || (c == '\n'))
				return lineBuffer.toString();
			else
				lineBuffer.append((char) c);
		}

		// At end of stream a trailing line without a newline is still returned; null only when
		// nothing is left.
		return lineBuffer.length() > 0 ? lineBuffer.toString() : null;
	}
}
