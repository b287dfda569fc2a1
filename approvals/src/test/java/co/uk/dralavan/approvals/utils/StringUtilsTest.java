/*
 * Checks how StringUtils.parseStringToStringList splits bracketed, quoted or bare comma-separated
 * text into items.
 */
package co.uk.dralavan.approvals.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void parseStringToStringListReadsTheMacrosApproverList() {
        assertEquals(List.of("key-bob", "key-carol"), StringUtils.parseStringToStringList("[\"key-bob\",\"key-carol\"]"));
        // Outer whitespace, spaces around commas and either kind of quote are all stripped.
        assertEquals(List.of("a", "b"), StringUtils.parseStringToStringList("  [ 'a' , \"b\" ]  "));
        assertEquals(List.of("a", "b"), StringUtils.parseStringToStringList("a, b"));
        // Doubled brackets still yield just the inner item.
        assertEquals(List.of("x"), StringUtils.parseStringToStringList("[[\"x\"]]"));
        assertEquals(List.of(), StringUtils.parseStringToStringList("[]"));
        // Blank input, like empty brackets, gives an empty list rather than one empty item.
        assertEquals(List.of(), StringUtils.parseStringToStringList("  "));
    }
}
