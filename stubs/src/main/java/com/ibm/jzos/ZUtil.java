/*
 * Stand-in for the z/OS toolkit's utilities: the platform encoding, and system symbols, which the
 * stand-in system takes from environment variables of the same name.
 */
package com.ibm.jzos;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ZUtil {
    private static final Pattern SYMBOL = Pattern.compile("&([A-Z0-9@#$]+)\\.?");

    private ZUtil() {
    }

    public static String getDefaultPlatformEncoding() {
        return Charset.defaultCharset().name();
    }

    /** Replaces each &NAME. with the value of NAME; rc 8 when a symbol is not defined. */
    public static String substituteSystemSymbols(String text, boolean warn) {
        Matcher matcher = SYMBOL.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = System.getenv(matcher.group(1));
            if (value == null) {
                throw new RcException("System symbol " + matcher.group() + " is not defined", 8);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }
}
