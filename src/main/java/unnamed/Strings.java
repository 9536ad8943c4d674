/*
 * Loads a properties-format message bundle from the application archive into a static table and
 * formats its entries with {n} placeholders. loadBundle picks the file for a locale with
 * fallbacks, and loadProperties parses it line by line through readLine, isLineContinued and
 * unescape. formatMessage loads the default locale's bundle on first use and tries again on later
 * calls while no table exists. A missing bundle, key or argument gives the text "No Entry Found".
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Strings {

    private static Hashtable table;

    public static boolean loadDefaultLocale() {
        return loadBundle(System.getProperty("microedition.locale"));
    }

    private static String initError = null;

    /**
     * For locale "en-uk" it tries /messages_en_uk.properties, then /messages_en.properties, then
     * /messages.properties; a null or one-character locale goes straight to the last. Returns
     * false and sets initError when no file is found or reading fails.
     */
    public static boolean loadBundle(String locale) {
        InputStream in = null;
        // The leading '/' makes each path absolute from the root of this class's archive.
        Class cl = Strings.class;
        String messages = "/messages.properties";
        try {
            // Requiring two or more characters keeps substring(0, 2) below in range.
            if (locale != null && locale.length() > 1) {
                // convert 'en-uk' to 'en_uk' but don't break on locale == ""
                int i = messages.lastIndexOf('.');
                String messagesBase = messages.substring(0, i);
                String messagesType = messages.substring(i);
                locale = locale.replace('-', '_');
                in = cl.getResourceAsStream(messagesBase + '_' + locale + messagesType);
                if (in == null) {
                    // try with the bare language code
                    in = cl.getResourceAsStream(messagesBase + '_' + locale.substring(0, 2) + messagesType);
                }
            }
            if (in == null) {
                // on last resort, open the default
                in = cl.getResourceAsStream(messages);
            }
            if (in == null) {
                initError = formatArgument("Error when initializing localization support, reason: {0}", new Object[]{"No messages found"});
                return false;
            }
            // The table is replaced only once a file is found; if parsing throws midway, the
            // partly filled table stays and no reload follows.
            table = new Hashtable();
            loadProperties(in);
            return true;
        } catch (Exception error) {
            initError = formatArgument("Error when initializing localization support, reason: {0}", new Object[]{error.getMessage()});
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    public static final String getMessage(String key) {
        return formatMessage(key, null);
    }

    /**
     * Copies the text outside braces and replaces each outermost {n} with params[n] through
     * formatArgument. With params {"x","y"}, "Hi {0}, {1}!" becomes "Hi x, y!". count tracks
     * nesting, so in "{a{b}c}" only the outer token is replaced, and since "a{b}c" is not a number
     * the result is "No Entry Found". An unclosed brace passes the rest of the message as the
     * argument.
     */
    public static final String formatMessage(String key, Object params[]) {
        String fmt;
        if (table == null) {
            if (!loadDefaultLocale()) { // load default bundle
                return "No Entry Found";
            }
        }
        StringBuffer buffer = new StringBuffer();
        fmt = (String) table.get(key);
        if (fmt == null) {
            return "No Entry Found";
        } else {
            int end = fmt.length(); // end position of the message
            int point = 0; // current position in the messageBuffer
            int begin = 0; // position where replace token begins
            char ch; // current handled character
            int count = 0; // replace token brace level
            for (int i = 0; i < end; i++) {
                ch = fmt.charAt(i);
                if (ch == '{' && ++count == 1) {     // begin replaceToken found
                    begin = i;
                    buffer.append(fmt.substring(point, i));
                    point = begin;
                }
                if (ch == '}') { // end replaceToken found
                    if (count == 1) {
                        buffer.append(formatArgument(fmt.substring(begin + 1, i), params));
                        point = i + 1;
                    } // end else if
                    count--;
                } // end if equals '}'
            } // end for i
            if (count > 0) {
                buffer.append(formatArgument(fmt.substring(begin + 1), params));
            } else {
                buffer.append(fmt.substring(point));
            } // end else
        } // end else
        return buffer.toString();
    }

    //method for loading values in hashtable
    private static synchronized void loadProperties(InputStream is) throws IOException {
        int length = 0;
        //Create a reader for the stream...
        InputStreamReader reader = new InputStreamReader(is);
        endedWithCR = false;
        //Now read each property line-by-line.
        String whiteSpaceChars = " \t\r\n\f";
        String keyValueSeparators = "=: \t\r\n\f";

        while (true) {
            int len, index;
            String line = readLine(reader);
            if (line == null) {
                break;
            }
            if (line.length() > 0) {
                // find start of key
                len = line.length();
                for (index = 0; index < len; index++) {
                    if (whiteSpaceChars.indexOf(line.charAt(index)) == -1) {
                        break;
                    }
                }
                // blank lines are ignored
                if (index == len) {
                    continue;
                }
                // if first char is # or !, comment line
                char firstChar = line.charAt(index);
                if (firstChar == '#' || firstChar == '!') {
                    continue;
                }
                // A line ending in an odd number of backslashes is joined with the next one: the
                // last backslash is dropped and the next line's leading whitespace removed. At end
                // of input an empty line is joined, which ends the loop.
                while (isLineContinued(line)) {
                    String nextLine = readLine(reader);
                    if (nextLine == null) {
                        nextLine = "";
                    }
                    String loppedLine = line.substring(0, len - 1);
                    // find start of next string
                    int startIndex;
                    for (startIndex = 0; startIndex < nextLine.length(); startIndex++) {
                        if (whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) == -1) {
                            break;
                        }
                    }
                    nextLine = nextLine.substring(startIndex, nextLine.length());
                    line = new String(new StringBuffer().append(loppedLine).append(nextLine).toString());
                    len = line.length();
                }

                int keyStart = index;
                // The key ends at the first unescaped '=', ':' or whitespace character; a
                // backslash skips the character after it, so "a\=b=c" has key "a\=b", unescaped to
                // "a=b", and value "c".
                for (length = index; length < len; length++) {
                    char c = line.charAt(length);
                    if (c == '\\') {
                        length++;
                    } else if (keyValueSeparators.indexOf(c) != -1) {
                        break;
                    }
                }
                for (index = length; index < len; index++) {
                    if (whiteSpaceChars.indexOf(line.charAt(index)) == -1) {
                        break;
                    }
                }
                // Whitespace around the separator is skipped and at most one '=' or ':' is
                // consumed, so "k = = v" has the value "= v".
                if (index < len) {
                    if ("=:".indexOf(line.charAt(index)) != -1) {
                        index++;
                    }
                }
                for (; index < len; index++) {
                    if (whiteSpaceChars.indexOf(line.charAt(index)) == -1) {
                        break;
                    }
                }
                String key = line.substring(keyStart, length);
                // A key with no separator or value after it gets an empty value.
                String element = (length < len) ? line.substring(index, len) : "";

                table.put(unescape(key), unescape(element));

            }
        }
    }

    /**
     * Whether the last line read from the current stream ended with CR, so that an LF right after
     * it is skipped. loadProperties clears it for each stream.
     */
    private static boolean endedWithCR;

    /**
     * CR, LF or CRLF ends a line. Returns null only at end of input with nothing read, so a last
     * line without a newline is still returned.
     */
    private static String readLine(InputStreamReader reader) throws IOException {
        char s = 0;
        StringBuffer sb = new StringBuffer("");
        int x = 0;

        while ((x = reader.read()) != -1) {
            s = (char) x;
            if (s == 10 && endedWithCR) {
                endedWithCR = false;
                continue;
            }
            // A CR sets the flag so that an LF straight after it, even on the next call, is
            // skipped as part of the same CRLF.
            endedWithCR = s == 13;
            if (s == 13 || s == 10) {
                return sb.toString();
            }
            sb.append(s);
        }
        //return whatever you have, if any... could be null though
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Two trailing backslashes are an escaped backslash and do not continue the line; one or three
     * do.
     */
    private static boolean isLineContinued(String line) {
        int slashCount = 0;
        int index = line.length() - 1;
        while (index >= 0 && line.charAt(index--) == '\\') {
            slashCount++;
        }

        return (slashCount % 2 == 1);
    }

    private static String unescape(String s) {
        int l = s.length();
        StringBuffer sb = new StringBuffer(l);
        int i = 0;
        while (i < l) {
            char c = s.charAt(i++);
            if (c == '\\') {
                c = s.charAt(i++);
                if (c == 'u') {
                    int value = 0;
                    for (int count = 0; count < 4; count++) {
                        char ch = s.charAt(i++);
                        switch (ch) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + ch - '0';
                                break;

                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + ch - 'A';
                                break;

                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + ch - 'a';
                                break;

                            default:
                                return "No Entry Found";
                        }
                    }
                    sb.append((char) value);
                } else {

                    if (c == 't') {
                        c = '\t';
                    } else if (c == 'r') {
                        c = '\r';
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 'f') {
                        c = '\f';
                    }

                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * The argument must be a decimal index inside params that points to a non-null entry; "1" with
     * params {"a","b"} returns "b". Anything else, including null params, gives "No Entry Found".
     */
    private static String formatArgument(String argument, Object params[]) {
        int index;
        try {
            index = Integer.parseInt(argument);
        } catch (NumberFormatException exception) {
            return "No Entry Found";
        }

        if (params != null && !(index < 0 || index >= params.length)) {
            Object param = params[index];
            if (param != null) {
                return param.toString();
            }
        }
        return "No Entry Found";
    }

}
