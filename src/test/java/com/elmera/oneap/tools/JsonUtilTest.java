/*
 * Checks each JsonUtil action through its main. extract prints JSONPath results and appends them
 * to -o. replace, addProperty and removeProperty rewrite the -f file in place. convert, escape and
 * unescape change quoting, and extractFields writes one quoted, delimited row per item. Each test
 * writes SHOP into its own temporary directory, so a rewrite in one test can't affect another.
 * Results are read from the last printed line or from files.
 */
package com.elmera.oneap.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmera.oneap.Cli;
import com.jayway.jsonpath.JsonPath;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonUtilTest {
    /**
     * SHOP packs several cases into one document: an id beyond int range, items named by name or
     * by title, HTML inside desc, and a null note.
     */
    private static final String SHOP = "{\"shop\":{\"name\":\"Pens & Co\",\"open\":true},\"items\":["
            + "{\"id\":1,\"name\":\"Pen\",\"desc\":\"<b>blue</b> ink\"},"
            + "{\"id\":12345678901,\"title\":\"Ink\",\"desc\":\"<p>black</p>\",\"note\":null}]}";

    @TempDir
    Path dir;

    private Path file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    private static String run(String... args) {
        return Cli.run(JsonUtil::main, args);
    }

    @Test
    void extractPrintsValuesAndAppendsThemToOutputFile() throws Exception {
        String json = file("shop.json", SHOP).toString();
        Path out = dir.resolve("ids.txt");
        // The printed values are joined by CRLF, and the whole result ends with a plain newline.
        assertTrue(run("-a", "extract", "-f", json, "-x", "$.items[*].id", "-o", out.toString())
                .endsWith("\n1\r\n12345678901\n"));
        run("-a", "extract", "-f", json, "-x", "$.shop.name", "-o", out.toString());
        // The second run appends without a separator, so "Pens & Co" follows the last id directly;
        // the output file is never truncated between runs.
        assertEquals("1\r\n12345678901Pens & Co", Files.readString(out));
        // A JSON null is printed as the text null.
        assertEquals("null", Cli.lastLine(run("-a", "extract", "-f", json, "-x", "$.items[1].note")));
    }

    @Test
    void replaceSetsValueOrFileContentInPlaceAsUtf8() throws Exception {
        Path json = file("shop.json", SHOP);
        Path value = file("name.txt", "From file");
        // With the -file flag, -v names a file whose content becomes the new value.
        run("-a", "replace", "-f", json.toString(), "-x", "$.shop.name", "-v", value.toString(), "-file");
        assertEquals("From file", JsonPath.read(Files.readString(json), "$.shop.name"));
        run("-a", "replace", "-f", json.toString(), "-x", "$.shop.name", "-v", "Caf\u00e9 & Co");
        assertEquals("Caf\u00e9 & Co", JsonPath.read(Files.readString(json), "$.shop.name"));
        // The child JVM runs with an ASCII default encoding, yet the é written earlier must
        // survive, so reading and writing must use UTF-8 whatever the default is.
        Cli.runChild(List.of("-Dfile.encoding=US-ASCII"), JsonUtil.class,
                "-a", "replace", "-f", json.toString(), "-x", "$.items[0].name", "-v", "Pencil");
        assertEquals("Pencil", JsonPath.read(Files.readString(json), "$.items[0].name"));
        assertEquals("Caf\u00e9 & Co", JsonPath.read(Files.readString(json), "$.shop.name"));
    }

    @Test
    void convertEscapesForShellAndRegex() {
        // Worked example: a"b comes out as ""a\\\\""b"". The whole value is wrapped in doubled
        // quotes, and the inner quote becomes four backslashes followed by a doubled quote.
        assertEquals("\"\"a\\\\\\\\\"\"b\"\"", Cli.lastLine(run("-a", "convert", "-v", "a\"b")));
    }

    @Test
    void addPropertyAndRemovePropertyChangeFileInPlace() throws Exception {
        Path json = file("shop.json", SHOP);
        run("-a", "addProperty", "-f", json.toString(), "-x", "$.items[*]", "-n", "tag", "-v", "new");
        // The property is added to every node that $.items[*] matches, so both items get it.
        assertEquals(List.of("new", "new"), JsonPath.read(Files.readString(json), "$.items[*].tag"));
        run("-a", "removeProperty", "-f", json.toString(), "-x", "$.shop", "-n", "open");
        assertEquals(Map.of("name", "Pens & Co"), JsonPath.read(Files.readString(json), "$.shop"));
    }

    @Test
    void escapeAndUnescapeAreReverse() throws Exception {
        String json = "{\"k\":\"v \\\"q\\\"\"}";
        Path escaped = dir.resolve("escaped.txt");
        run("-a", "escape", "-f", file("k.json", json).toString(), "-o", escaped.toString());
        // escape puts a backslash before each quote and each backslash, so \" inside the value
        // becomes \\\"; the file gets no trailing newline, which lets unescape restore the input
        // exactly.
        assertEquals("{\\\"k\\\":\\\"v \\\\\\\"q\\\\\\\"\\\"}", Files.readString(escaped));
        assertEquals(json, Cli.lastLine(run("-a", "unescape", "-f", escaped.toString())));
    }

    @Test
    void extractFieldsPrintsOneQuotedRowPerItem() throws Exception {
        String json = file("shop.json", SHOP).toString();
        Path out = dir.resolve("rows.csv");
        run("-a", "extractFields", "-f", json, "-x", "$.items",
                "-i", "id,name#title,$html2plaintext.desc,$insert.v1", "-d", ";", "-o", out.toString());
        assertEquals("\"1\";\"Pen\";\"blue ink\";\"v1\"\r\n\"12345678901\";\"Ink\";\"black\";\"v1\"\r\n",
                Files.readString(out));
    }

    @Test
    void extractFieldsOnObjectGivesOneCommaRowOfScalars() throws Exception {
        String json = file("shop.json", "{\"name\":\"Pens & Co\",\"open\":true,\"rate\":4.5,\"tags\":[]}").toString();
        // On a single object, the fields form one row joined by the default comma. The boolean and
        // the decimal print as text, the empty array gives "", and the printed row is followed by
        // CRLF and then a newline.
        assertTrue(run("-a", "extractFields", "-f", json, "-x", "$", "-i", "name,open,rate,tags")
                .endsWith("\n\"Pens & Co\",\"true\",\"4.5\",\"\"\r\n\n"));
    }

    @Test
    void failingHelperPrintsExceptionTextAsResult() throws Exception {
        String json = file("shop.json", SHOP).toString();
        // A path that matches nothing still exits normally, with the exception text as the last
        // printed line.
        assertTrue(Cli.lastLine(run("-a", "extract", "-f", json, "-x", "$.nope"))
                .startsWith("com.jayway.jsonpath.PathNotFoundException"));
    }

    @Test
    void refusesMissingActionAndRequiredOptions() throws Exception {
        Cli.assertRefused(JsonUtil.class, "-a required");
        // The reason lists the actions in a fixed order, so the expected text must follow it.
        Cli.assertRefused(JsonUtil.class, "Actions must be one of extract,replace,convert,addProperty,"
                + "escape,removeProperty,extractFields,unescape", "-a", "nope");
        Cli.assertRefused(JsonUtil.class, "-f and -x must be provided in case action is extract",
                "-a", "extract", "-f", "a.json");
        Cli.assertRefused(JsonUtil.class, "-f and -x and -v must be provided in case action is replace",
                "-a", "replace", "-f", "a.json", "-x", "$.a");
        Cli.assertRefused(JsonUtil.class, "-v must be provided in case action is convert", "-a", "convert");
        Cli.assertRefused(JsonUtil.class, "-f must be provided in case action is escape", "-a", "escape");
        Cli.assertRefused(JsonUtil.class, "-f and -x and -i must be provided in case action is extractFields",
                "-a", "extractFields", "-f", "a.json", "-x", "$.a");
    }
}
