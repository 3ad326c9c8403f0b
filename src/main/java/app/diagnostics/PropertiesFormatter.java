/*
 * Renders a Properties object as a framed text block with the platform line separator. It writes
 * one line per property name, with each key padded by padRight to a 28-char column before the
 * value.
 */
package app.diagnostics;

import app.logging.AppLogger;

import java.util.Enumeration;
import java.util.Properties;

public class PropertiesFormatter {
    private static final String loggerName = AppLogger.class.getName();
    private static final String lineSeparator = System.getProperty("line.separator", "\n");

    public static String dump(Properties props, String header) {
        StringBuffer sb = new StringBuffer();
        Enumeration<?> enumerator = props.propertyNames();
        sb.append(lineSeparator + "==============" + " " + header + " " + "==============" + lineSeparator);
        while (enumerator.hasMoreElements()) {
            String key = (String) enumerator.nextElement();
            // propertyNames also yields keys that exist only in the defaults. containsKey is false
            // for those keys, so getProperty reads them from the defaults.
            Object value = props.containsKey(key) ? props.get(key) : props.getProperty(key);
            sb.append(padRight(key, 28, ' ') + ":  " + value + lineSeparator);
        }

        sb.append("==========================================" + lineSeparator);
        return sb.toString();
    }

    public static String padRight(String s, int n, char cc) {
        if (s.length() >= n) {
            return s;
        } else {
            StringBuffer str = new StringBuffer(n);
            str.append(s);
            int i = n - s.length();

            // The pre-decrement runs the loop n minus length times: padRight("ab", 5, '.') appends
            // three dots to give "ab...". A string already n or longer comes back unchanged, not
            // cut.
            while (--i >= 0) {
                str.append(cc);
            }

            return str.toString();
        }
    }
}
