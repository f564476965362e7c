/*
 * Turns a console log line into text that is safe to send to web clients. It applies Java-style
 * escaping first, then maps ANSI colour sequences to section-sign colour codes and strips a few
 * unsupported styles. The order matters because the replacement patterns match the escaped form of
 * the text.
 */
package me.brimenex.minerimoto;

import org.apache.commons.lang.StringEscapeUtils;

public class EscapeStringFormatter {

    public static String escapeString(String string){

        // Escape special characters using Apache's string formatter
        string = StringEscapeUtils.escapeJava(string);

        // Replace escaped ANSI color codes with bukkit color codes
        string = string.replace("\\u001B[0;30;22m", '\u00A7' + "0");
        string = string.replace("\\u001B[0;34;22m", '\u00A7' + "1");
        string = string.replace("\\u001B[0;32;22m", '\u00A7' + "2");
        string = string.replace("\\u001B[0;36;22m", '\u00A7' + "3");
        string = string.replace("\\u001B[0;31;22m", '\u00A7' + "4");
        string = string.replace("\\u001B[0;35;22m", '\u00A7' + "5");
        string = string.replace("\\u001B[0;33;22m", '\u00A7' + "6");
        string = string.replace("\\u001B[0;37;22m", '\u00A7' + "7");
        string = string.replace("\\u001B[0;30;1m",  '\u00A7' + "8");
        string = string.replace("\\u001B[0;34;1m",  '\u00A7' + "9");
        string = string.replace("\\u001B[0;32;1m",  '\u00A7' + "a");
        string = string.replace("\\u001B[0;36;1m",  '\u00A7' + "b");
        string = string.replace("\\u001B[0;31;1m",  '\u00A7' + "c");
        string = string.replace("\\u001B[0;35;1m",  '\u00A7' + "d");
        string = string.replace("\\u001B[0;33;1m",  '\u00A7' + "e");
        string = string.replace("\\u001B[0;37;1m",  '\u00A7' + "f");
        string = string.replace("\\u001B[m", '\u00A7' + "r");

        // Any remaining unsupported formatting codes remove
        string = string.replace("\\u001B[5m", '\u00A7' + "t"); // [blink]
        string = string.replace("\\u001B[21m", '\u00A7' + "t"); // [double underline]
        string = string.replace("\\u001B[9m", '\u00A7' + "t"); // [strike]
        string = string.replace("\\u001B[4m", '\u00A7' + "t"); // [underline]
        string = string.replace("\\u001B[3m", '\u00A7' + "t"); // [italic]
        // Unsupported styles are first mapped to one shared marker so that a single pass removes
        // them all; replaceAll reads the marker as a regex, and it matches literally because it
        // has no special characters.
        string = string.replaceAll('\u00A7' + "t", "");

        return string;
    }
}
