/*
 * Checks the decode_base64 action of CommonUtil. The value comes from -v or from the file named by
 * -f, is printed after a progress line, and with -o is also written to a file. A missing action,
 * an unknown action, and zero or two value sources are each refused with status 255.
 */
package com.elmera.oneap.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elmera.oneap.Cli;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilTest {
    @TempDir
    Path dir;

    @Test
    void decodesValueAndWritesOutputFile() throws Exception {
        Path out = dir.resolve("out.txt");
        String printed = Cli.run(CommonUtil::main, "-a", "decode_base64", "-v", "aGVsbG8=", "-o", out.toString());
        // The progress line names the input, and the decoded text follows on its own line.
        assertEquals("Start to decode base64 of value aGVsbG8=\nhello\n", printed);
        // The output file gets the decoded text with no line break added.
        assertEquals("hello", Files.readString(out));
    }

    @Test
    void decodesFileContentDespiteTrailingNewline() throws Exception {
        // The newline at the end of the file must not spoil the decoding.
        Path in = Files.writeString(dir.resolve("in.b64"), "aGVsbG8=\n");
        assertEquals("hello", Cli.lastLine(Cli.run(CommonUtil::main, "-a", "decode_base64", "-f", in.toString())));
    }

    @Test
    void refusesMissingActionAndValueSource() throws Exception {
        Cli.assertRefused(CommonUtil.class, "-a required");
        Cli.assertRefused(CommonUtil.class, "Actions must be one of decode_base64", "-a", "encode");
        String reason = "-v or -f must be provided in case action is decode_base64";
        Cli.assertRefused(CommonUtil.class, reason, "-a", "decode_base64");
        // Giving both sources is refused with the same reason as giving neither, so exactly one is
        // accepted.
        Cli.assertRefused(CommonUtil.class, reason, "-a", "decode_base64", "-v", "aGk=", "-f", "in.b64");
    }
}
