/*
 * Turns colour markup into section-sign codes in two passes: each &#RRGGBB becomes §x plus each
 * digit prefixed by §, then each & before a code character becomes §. For example, &#00ff00&lHi
 * ends as §x§0§0§f§f§0§0§lHi, and null stays null.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HexSupport {
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    // Turns &#RRGGBB into §x§R§R§G§G§B§B and &-codes into §-codes.
    public static String format(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            StringBuilder color = new StringBuilder("\u00a7x");
            for (char digit : matcher.group(1).toCharArray()) {
                color.append('\u00a7').append(digit);
            }
            // The replacement holds only § and hex digits, so appendReplacement finds no group
            // references in it.
            matcher.appendReplacement(result, color.toString());
        }
        matcher.appendTail(result);
        return CODE.matcher(result).replaceAll("\u00a7$1");
    }
}
