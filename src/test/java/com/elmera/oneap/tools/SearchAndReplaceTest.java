package com.elmera.oneap.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elmera.oneap.Cli;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchAndReplaceTest {
    @TempDir
    Path dir;

    @Test
    void replacesEveryMatchInPlaceWithGroups() throws Exception {
        Path file = Files.writeString(dir.resolve("app.conf"), "host=a\nport=1\nhost=b\n");
        String printed = Cli.run(SearchAndReplace::main, "-f", file.toString(), "-s", "host=(\\w)", "-r", "host=[$1]");
        assertEquals("host=[a]\nport=1\nhost=[b]\n", Files.readString(file));
        assertEquals("Find and Replace done!!!\n", printed.substring(printed.lastIndexOf("Find")));
    }

    @Test
    void refusesMissingReplaceValue() throws Exception {
        Cli.assertRefused(SearchAndReplace.class, "Not enough arguments", "-f", "app.conf", "-s", "x");
    }
}
