package kmi.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * C-style conversions between numbers and text, as the seismic holders use them on fixed-width
 * header fields, style commands and Matlab value lines.
 */
public class Misc {

    static final Pattern INTEGER = Pattern.compile("\\s*[-+]?\\d+");
    static final Pattern REAL = Pattern.compile("\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * Reads the longest whole number that leads the string after any blanks; trailing text is
     * ignored and 0 is returned when no number leads. For example, "2SCALING" gives 2 and "100;"
     * gives 100.
     */
    public static int atoi(String str) {
        Matcher m = INTEGER.matcher(str);
        return m.lookingAt() ? Integer.parseInt(m.group().trim()) : 0;
    }

    /**
     * Reads the longest real number, with an optional exponent, that leads the string after any
     * blanks; trailing text is ignored and 0.0 is returned when no number leads. For example,
     * "2.5;" gives 2.5 and "1.25e3" gives 1250.0.
     */
    public static double atod(String str) {
        Matcher m = REAL.matcher(str);
        return m.lookingAt() ? Double.parseDouble(m.group()) : 0.0;
    }

    /**
     * The decimal value left-padded with zeros to width digits, so itoa(9, 2) gives "09".
     */
    public static String itoa(int value, int width) {
        String str = Integer.toString(value);
        while (str.length() < width) {
            str = "0" + str;
        }
        return str;
    }
}
