/*
 * Checks SearchAndReplace, which rewrites the -f file in place, replacing every match of the -s
 * regex with -r. In -r, $1 refers to a group, and ^ and $ match at line boundaries. A missing -r
 * is refused at parsing, while a missing file fails later with its own prefix.
 */
package com.elmera.oneap.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elmera.oneap.Cli;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchAndReplaceTest {
    @TempDir
    Path dir;

    @Test
    void replacesEveryMatchInPlaceWithGroups() throws Exception {
        Path file = Files.writeString(dir.resolve("app.conf"), "host=a\nport=1\nhost=b\n");
        // "host=(\w)" matches both host lines, and $1 puts each captured letter inside the
        // brackets.
        String printed = Cli.run(SearchAndReplace::main, "-f", file.toString(), "-s", "host=(\\w)", "-r", "host=[$1]");
        assertEquals("host=[a]\nport=1\nhost=[b]\n", Files.readString(file));
        // Only the text from the last "Find" on is compared, so the progress lines before it are
        // ignored.
        assertEquals("Find and Replace done!!!\n", printed.substring(printed.lastIndexOf("Find")));
        // The anchors must match around the middle line of the file for port to change.
        Cli.run(SearchAndReplace::main, "-f", file.toString(), "-s", "^port=\\d+$", "-r", "port=2");
        assertEquals("host=[a]\nport=2\nhost=[b]\n", Files.readString(file));
    }

    @Test
    void refusesMissingReplaceValueAndFailsOnMissingFile() throws Exception {
        Cli.assertRefused(SearchAndReplace.class, "Not enough arguments", "-f", "app.conf", "-s", "x");
        String missing = dir.resolve("absent.conf").toString();
        String result = Cli.runChild(List.of(), SearchAndReplace.class, "-f", missing, "-s", "x", "-r", "y");
        // A missing file still exits with 255, but under the "Search and replace failed." prefix,
        // and the reason is only the path.
        assertEquals("255\nSearch and replace failed.  Reason: " + missing + "\n", result);
    }
}
