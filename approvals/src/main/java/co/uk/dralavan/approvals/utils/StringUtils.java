/*
 * Turns text such as ["a", 'b'] into the list [a, b]. Everything up to the last '[' and from the
 * first ']' is dropped, quotes are removed, and empty text gives an empty list.
 */
package co.uk.dralavan.approvals.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class StringUtils {

    public static List<String> parseStringToStringList(String str) {
        // Remove square brackets and quotes
        str = str.trim().replaceAll(".*\\[", "").replaceAll("\\].*", "").replace("\"", "").replace("'", "");
        return str.isEmpty() ? Collections.emptyList() : Arrays.stream(str.split(","))
                .map(String::trim)
                .collect(Collectors.toList());
    }
}
