/*
 * Checks that ExtractValueFromRegEx prints, as its last line, group -p of the first match of -r.
 * The text searched is -s itself, or the file named by -s when the flag -f is given, and -t can
 * transform the result. Refusals run in a child JVM, where status 255 and the reason are checked.
 */
package com.elmera.oneap.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmera.oneap.Cli;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractValueFromRegExTest {
    @TempDir
    Path dir;

    /**
     * lastLine skips the progress lines and keeps only the result.
     */
    private static String result(String... args) {
        return Cli.lastLine(Cli.run(ExtractValueFromRegEx::main, args));
    }

    @Test
    void printsGroupOfFirstMatchInValue() {
        // Both "id=42" and "id=7" match, but only the first match counts, so the result is 42.
        assertEquals("42", result("-s", "id=42;id=7", "-r", "id=(\\d+)", "-p", "1"));
    }

    @Test
    void readsFileWithLineAnchorsAndEncodesBase64() throws Exception {
        Path file = Files.writeString(dir.resolve("conf.txt"), "user=ann\nid=42\n");
        // The anchors must match at each line inside the file, so "^id=(\d+)$" finds 42 on the
        // second line; Base64Encode then turns "42" into "NDI=".
        assertEquals("NDI=", result("-f", "-s", file.toString(), "-r", "^id=(\\d+)$", "-p", "1", "-t", "Base64Encode"));
    }

    @Test
    void noMatchGivesEmptyAndMissingGroupGivesExceptionText() {
        assertEquals("", result("-s", "abc", "-r", "(\\d)", "-p", "1"));
        // The pattern "(\d)" has only one group, so asking for group 2 prints the exception text
        // as the result instead of failing.
        assertTrue(result("-s", "a1", "-r", "(\\d)", "-p", "2").startsWith("java.lang.IndexOutOfBoundsException"));
    }

    @Test
    void refusesMissingOrNonNumericPart() throws Exception {
        Cli.assertRefused(ExtractValueFromRegEx.class, "Not enough arguments", "-s", "a1", "-r", "(\\d)");
        // A non-numeric part is refused with the message from parsing "one" as an integer.
        Cli.assertRefused(ExtractValueFromRegEx.class, "For input string: \"one\"", "-s", "a1", "-r", "(\\d)", "-p", "one");
    }
}
