/*
 * Writes app.properties and three messages bundles to a temporary directory, then builds a
 * MIDletClassLoader that searches that directory before target/classes. The temporary files
 * therefore shadow the real ones. AppConfig and Strings are loaded through that loader and called
 * by reflection. The last test calls the same two classes directly, so they read the real
 * resources from the test class path.
 */
package lanvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * AppConfig and Strings open their resources through their own class; MicroEmulator's MIDlet
 * class loader rewrites those calls to read the MIDlet's resources. These tests load both classes
 * that way, over resources written here ahead of the MIDlet's own.
 */
public class ResourceRulesTest {

    /**
     * Holds the MIDlet class loader built once in the BeforeClass method, shared by every test.
     */
    private static ClassLoader loader;

    private static void write(File dir, String name, String text) throws Exception {
        // ISO-8859-1 keeps each character as one byte, so the escapes in the text reach the parser
        // unchanged.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @BeforeClass
    public static void loadThroughTheMidletClassLoader() throws Exception {
        File dir = Files.createTempDirectory("psfx").toFile();
        // Covers CRLF and LF endings, spaces around the key and value, a line with two '=', a line
        // with none, and a last line with no newline.
        write(dir, "app.properties", "TITLE=Cams\r\n  LIST_URL = http://127.0.0.1:1/list \r\nTWO=a=b\nnone\nLAST=end");
        write(dir, "messages_en_GB.properties", "WHICH=en_GB\n");
        write(dir, "messages_en.properties", "WHICH=en\n");
        // Covers locale fallbacks, a comment line, placeholders good and bad, backslash escapes,
        // an escaped '=' in a key, a spaced separator, a key with no value, and continued lines
        // with LF and CRLF.
        write(dir, "messages.properties", "WHICH=default\n"
                + "# a comment=no\n"
                + "GREET=Hello {0}, {1}\n"
                + "BAD=a {x} b {3} c {0\n"
                + "ESC=tab\\there\\u0041\n"
                + "a\\=b=c\n"
                + "SPACED = = v\n"
                + "ONLYKEY\n"
                + "LONG=one \\\n    two\n"
                + "CRLF=three \\\r\n    four\r\n");
        MIDletClassLoader midletLoader = new MIDletClassLoader(ResourceRulesTest.class.getClassLoader());
        // The temporary directory is added before target/classes, so its properties are found
        // first.
        midletLoader.addURL(dir.toURI().toURL());
        midletLoader.addURL(new File("target/classes").toURI().toURL());
        midletLoader.disableClassPreporcessing(Injected.class);
        // Resource reads rewritten by the MIDlet loader go through MIDletResourceLoader, so it
        // must use this loader too.
        MIDletResourceLoader.classLoader = midletLoader;
        loader = midletLoader;
    }

    /**
     * Only static methods are called (invoke on null), choosing the first public method with the
     * right arity.
     */
    private static Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no method " + method);
    }

    private static String message(String key, Object... params) throws Exception {
        // With no parameters, null is passed instead of an empty array, so formatMessage receives
        // a null parameter list.
        return (String) call("unnamed.Strings", "formatMessage", key, params.length == 0 ? null : params);
    }

    @Test
    public void appConfigKeepsTrimmedLinesWithExactlyOneEquals() throws Exception {
        assertEquals("Cams", call("unnamed.AppConfig", "getProperty", "TITLE"));
        assertEquals("http://127.0.0.1:1/list", call("unnamed.AppConfig", "getProperty", "LIST_URL"));
        assertEquals("end", call("unnamed.AppConfig", "getProperty", "LAST"));
        // "TWO=a=b" holds two '=' and so is dropped, as is "none", which holds none.
        assertNull(call("unnamed.AppConfig", "getProperty", "TWO"));
        assertNull(call("unnamed.AppConfig", "getProperty", "none"));
    }

    @Test
    public void stringsLooksUpTheFullLocaleThenTheLanguageThenTheDefault() throws Exception {
        // "en-GB" is tried as messages_en_GB first; "en-US" has no file of its own, so it falls
        // back to messages_en, and "fr-FR" to messages.
        call("unnamed.Strings", "loadBundle", "en-GB");
        assertEquals("en_GB", message("WHICH"));
        call("unnamed.Strings", "loadBundle", "en-US");
        assertEquals("en", message("WHICH"));
        call("unnamed.Strings", "loadBundle", "fr-FR");
        assertEquals("default", message("WHICH"));
    }

    @Test
    public void formatMessageFillsPlaceholdersAndSaysNoEntryFound() throws Exception {
        // The cast passes one null argument rather than a null varargs array.
        call("unnamed.Strings", "loadBundle", (Object) null);
        assertEquals("Hello A, B", message("GREET", "A", "B"));
        assertEquals("Hello A, No Entry Found", message("GREET", "A", null));
        // Both "{x}" and "{3}", which has no fourth parameter, give "No Entry Found", while the
        // unclosed "{0" at the end is still filled.
        assertEquals("a No Entry Found b No Entry Found c A", message("BAD", "A"));
        assertEquals("No Entry Found", message("MISSING"));
    }

    @Test
    public void propertiesEscapesSeparatorsCommentsAndContinuedLines() throws Exception {
        call("unnamed.Strings", "loadBundle", (Object) null);
        assertEquals("tab\thereA", message("ESC"));
        // "a\=b=c": the escaped '=' stays in the key, and the next '=' separates the value "c".
        assertEquals("c", message("a=b"));
        // The first '=' separates; whitespace after it is skipped, so the second '=' begins the
        // value.
        assertEquals("= v", message("SPACED"));
        assertEquals("", message("ONLYKEY"));
        // A trailing backslash joins lines and drops the next line's leading spaces: "one " +
        // "two".
        assertEquals("one two", message("LONG"));
        assertEquals("three four", message("CRLF"));
        // "four" came from a continued line, and "#" began a comment, so neither is a key.
        assertEquals("No Entry Found", message("four"));
        assertEquals("No Entry Found", message("#"));
    }

    @Test
    public void onAPlainJavaRuntimeTheResourcesAreReadFromTheClassPath() {
        // Called without the MIDlet loader, these read the real app.properties and
        // messages.properties from the class path.
        assertEquals("PSFX", unnamed.AppConfig.getProperty("TITLE"));
        assertEquals("Exit", unnamed.Strings.getMessage("EXIT"));
    }
}
