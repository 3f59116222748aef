package net.ralvetix.messagestyler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Reduces a chat message to a short, stable identifier, so server messages
 * can be told apart by their general shape - things like "you died",
 * "you killed #" and "/sethome - #" - whatever numbers they carry.
 *
 * Colour codes are stripped and numbers are replaced before the key
 * is produced.
 */
final class MessageKey {

    /**
     * Each character here may follow a section sign or '&' to form a code that normalise drops; a
     * character not in this list leaves the pair as ordinary text.
     */
    private static final String COLOUR_CODES = "0123456789abcdefklmnorxABCDEFKLMNORX";

    private MessageKey() {}

    /**
     * The key is hashed from the normalised form, so "you killed 3" and "§cyou killed 12" share
     * one key, and the numbers survive separately in args.
     */
    static Analysis analyse(String messageJson) {
        String plain = extractPlainText(messageJson);
        List<String> args = new ArrayList<>();
        String normalised = normalise(plain, args);
        return new Analysis(plain, normalised, hash(normalised), args);
    }

    /**
     * The message's "text" and "translate" values, concatenated in the order
     * they appear. Used for plain text matching, e.g. any message containing
     * the word 'pig'.
     */
    static String extractPlainText(String messageJson) {
        // Values are collected wherever the two field names occur, in any nesting, without parsing
        // the component tree. An empty or field-free message gives "".
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < messageJson.length()) {
            int text = messageJson.indexOf("\"text\":\"", i);
            int translate = messageJson.indexOf("\"translate\":\"", i);
            if (text < 0 && translate < 0) break;
            int start;
            int keyLen;
            // The two names can never start at the same index, so this takes whichever occurs
            // first.
            if (translate >= 0 && (text < 0 || text >= translate)) {
                start = translate;
                keyLen = "\"translate\":\"".length();
            } else {
                start = text;
                keyLen = "\"text\":\"".length();
            }
            StringBuilder part = new StringBuilder();
            // Resumes just past the closing quote. On an unterminated string readJsonString
            // returns the length, so i passes the end and the loop stops.
            i = readJsonString(messageJson, start + keyLen, part) + 1;
            out.append(part);
        }
        return out.toString();
    }

    /** Reads characters until the closing quote, translating \" style escapes. */
    private static int readJsonString(String json, int i, StringBuilder out) {
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char next = json.charAt(i + 1);
                switch (next) {
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case '/' -> out.append('/');
                    case 'u' -> {
                        if (i + 5 < json.length()) {
                            try {
                                out.append((char) Integer.parseInt(json.substring(i + 2, i + 6), 16));
                            } catch (NumberFormatException ignored) {
                            }
                            i += 4;
                        }
                    }
                    default -> out.append(next);
                }
                i += 2;
            } else if (c == '"') {
                return i;
            } else {
                out.append(c);
                i++;
            }
        }
        return i;
    }

    /**
     * Produces the matching key: colour codes removed, whitespace runs
     * collapsed and numbers swapped for {@code #}. A number may contain
     * decimals (\d+(.\d+)?) and counts as one; each is added to {@code args}.
     */
    static String normalise(String s, List<String> args) {
        // Example: "§aYou  have 12.5 coins " becomes "You have # coins" with args ["12.5"].
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        boolean lastWasSpace = false;
        while (i < s.length()) {
            char c = s.charAt(i);

            // colour/format codes - section sign or an ampersand variant
            if ((c == '\u00A7' || c == '&') && i + 1 < s.length()
                    && isColourCode(s.charAt(i + 1))) {
                i += 2;
                // lastWasSpace is left as it was, so "a §c b" collapses to "a b" rather than
                // keeping two spaces.
                continue;
            }

            // Character.isDigit also accepts non-ASCII digits.
            if (Character.isDigit(c)) {
                int start = i;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (Character.isDigit(d)) {
                        i++;
                    } else if (d == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                        i++;
                    } else {
                        break;
                    }
                }
                args.add(s.substring(start, i));
                out.append('#');
                lastWasSpace = false;
                continue;
            }

            if (Character.isWhitespace(c)) {
                if (!lastWasSpace) {
                    out.append(' ');
                    lastWasSpace = true;
                }
                i++;
                continue;
            }

            out.append(c);
            lastWasSpace = false;
            i++;
        }
        // Leading and trailing whitespace runs become single spaces above, and trim removes them
        // here.
        return out.toString().trim();
    }

    private static boolean isColourCode(char c) {
        return COLOUR_CODES.indexOf(c) >= 0;
    }

    /**
     * A short SHA-256 prefix: eight hex characters. Falls back to the
     * string's hash code if SHA-256 is unavailable.
     */
    static String hash(String s) {
        try {
            // Both branches give eight lowercase hex characters. %02x prints a negative byte as
            // two digits, e.g. -1 as "ff", and %08x pads the int hash code.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(8);
            for (int i = 0; i < 4; i++) out.append(String.format("%02x", digest[i]));
            return out.toString();
        } catch (Exception e) {
            return String.format("%08x", s.hashCode());
        }
    }

    /**
     * Everything derived from one message.
     *
     * @param plainText  the extracted text, colours intact - for rules and config
     * @param normalised the matching form, colours gone and numbers as {@code #}
     * @param key        a short stable identifier for the normalised form
     * @param args       the numbers the message originally carried, in order
     */
    record Analysis(String plainText, String normalised, String key, List<String> args) {}
}
