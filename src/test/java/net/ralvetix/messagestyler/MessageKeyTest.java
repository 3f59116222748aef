/*
 * Pins down, with fixed inputs, the string rules that message matching depends on. These are
 * plain-text extraction from chat JSON, normalising text into a pattern with its numbers pulled
 * out, the eight-hex-digit key taken from that pattern, and loose parsing of channel names. The
 * tests share no state and need no server.
 */
package net.ralvetix.messagestyler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that matching rests on: plain text, normalising, keys and channel names. */
class MessageKeyTest {

    @Test
    void plainTextTakesTextAndTranslateAtAnyDepthWithEscapes() {
        // The literal puts JSON escapes for a quote, a backslash, a unicode character and a
        // newline inside the nested with entry, and adds an extra child and a color field.
        String json = "{\"translate\":\"a.b\",\"with\":[{\"text\":\"q\\\"\\\\\\u0041\\n\",\"extra\":[{\"text\":\"z\"}]}],"
                + "\"color\":\"red\"}";
        // Values come out in document order: translate first, then the nested text decoded, then
        // its extra; the color value is not text and is left out.
        assertEquals("a.bq\"\\A\nz", MessageKey.extractPlainText(json));
        // An object with no text or translate value gives an empty string rather than null.
        assertEquals("", MessageKey.extractPlainText("{\"score\":{}}"));
        // A string cut off before its closing quote still yields what was read.
        assertEquals("cut", MessageKey.extractPlainText("{\"text\":\"cut"));
    }

    @Test
    void normaliseDropsCodesCollapsesSpaceAndTakesNumbers() {
        List<String> args = new ArrayList<>();
        // Traced: §a and &l are dropped as codes, 12.5, 3 and 4 each become #, the tab and doubled
        // spaces collapse, and the ends are trimmed; the lone & stays because a space follows it.
        assertEquals("You have # coins & more, # #.", MessageKey.normalise(" §aYou \t have &l12.5 coins & more,  3 4. ", args));
        // Numbers are collected in the order they appear, with the decimal kept whole.
        assertEquals(List.of("12.5", "3", "4"), args);
        args.clear();
        // &z survives because z is no code letter, and the trailing § has no code after it.
        assertEquals("&z §", MessageKey.normalise("&z §", args));
    }

    @Test
    void keyIsEightHexCharactersSharedAcrossNumbersAndColours() {
        String key = MessageKey.analyse("{\"text\":\"You killed 3\"}").key();
        assertTrue(key.matches("[0-9a-f]{8}"), key);
        // The colour code, the doubled space and the other number all normalise away, so the key
        // is unchanged.
        assertEquals(key, MessageKey.analyse("{\"text\":\"§cYou  killed 12\"}").key());
        assertEquals(List.of("12"), MessageKey.analyse("{\"text\":\"§cYou  killed 12\"}").args());
        assertNotEquals(key, MessageKey.analyse("{\"text\":\"You died\"}").key());
    }

    @Test
    void channelNamesParseWithAnySeparatorOrCase() {
        // Case, surrounding space and a hyphen or underscore are all accepted.
        assertEquals(MessageStyler.Channel.ACTION_BAR, MessageStyler.Channel.parse(" Action-Bar"));
        assertEquals(MessageStyler.Channel.ACTION_BAR, MessageStyler.Channel.parse("action_bar"));
        // hotbar and message are aliases, and delete selects NONE.
        assertEquals(MessageStyler.Channel.ACTION_BAR, MessageStyler.Channel.parse("hotbar"));
        assertEquals(MessageStyler.Channel.CHAT, MessageStyler.Channel.parse("MESSAGE"));
        assertEquals(MessageStyler.Channel.SUBTITLE, MessageStyler.Channel.parse("sub-title"));
        assertEquals(MessageStyler.Channel.NONE, MessageStyler.Channel.parse("delete"));
        // An unknown name and null both give null instead of throwing.
        assertNull(MessageStyler.Channel.parse("sideways"));
        assertNull(MessageStyler.Channel.parse(null));
    }
}
