/*
 * Checks the OpenSearch tool from the command line. The hash action must print a bcrypt hash that
 * verifies against the given value. The generate-internal-user-file action must merge the CSV rows
 * into an existing internal-users YAML file by user name. Bad or missing options must end a child
 * JVM with status 255 and a parse-failure reason; Cli.run captures stdout for the runs that
 * succeed in this JVM.
 */
package com.elmera.oneap.support.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmera.oneap.Cli;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class OpenSearchUtilTest {
    @TempDir
    Path dir;

    @Test
    void hashPrintsBcryptOfValue() {
        // trim drops the line break printed after the hash, so checkPassword gets only the hash
        // text.
        String hash = Cli.run(OpenSearchUtil::main, "-a", "hash", "-v", "s3cret").trim();
        // bcrypt salts each hash, so the test verifies the password against the output instead of
        // comparing it with a fixed string.
        assertTrue(OpenBSDBCrypt.checkPassword(hash, "s3cret".toCharArray()), hash);
    }

    @Test
    void generateMergesCsvUsersByNameIntoExistingFile() throws Exception {
        Path csv = dir.resolve("users.csv");
        // alice's cell "admin;dev" must split on ';' into two roles, and bob's empty cell must
        // give an empty role list, as OpenSearchUser.toMap builds it.
        Files.writeString(csv, "username,password,backend_roles\nalice,pw1,admin;dev\nbob,pw2,\n");
        Path yml = dir.resolve("internal_users.yml");
        // The existing file holds a _meta block and an old alice entry, so the run must keep
        // _meta, replace alice and add bob.
        Files.writeString(yml, "_meta:\n  type: internalusers\n  config_version: 2\nalice:\n  hash: old\n");

        String printed = Cli.run(OpenSearchUtil::main,
                "-a", "generate-internal-user-file", "-i", csv.toString(), "-o", yml.toString());

        assertEquals("done\n", printed);
        Map<String, Map<String, Object>> users = new Yaml().load(Files.readString(yml));
        // config_version must come back as the integer 2, not as a string.
        assertEquals(Map.of("type", "internalusers", "config_version", 2), users.get("_meta"));
        assertTrue(OpenBSDBCrypt.checkPassword((String) users.get("alice").get("hash"), "pw1".toCharArray()));
        assertEquals(List.of("admin", "dev"), users.get("alice").get("backend_roles"));
        assertTrue(OpenBSDBCrypt.checkPassword((String) users.get("bob").get("hash"), "pw2".toCharArray()));
        assertEquals(List.of(), users.get("bob").get("backend_roles"));
    }

    @Test
    void refusesMissingActionOptionsAndFiles() throws Exception {
        // With no arguments at all, the action check comes first.
        Cli.assertRefused(OpenSearchUtil.class, "-a required");
        Cli.assertRefused(OpenSearchUtil.class, "Actions must be one of hash,generate-internal-user-file",
                "-a", "nope");
        Cli.assertRefused(OpenSearchUtil.class, "-v must be provided in case action is hash", "-a", "hash");
        // -i alone is refused: the generate action needs both files.
        Cli.assertRefused(OpenSearchUtil.class,
                "-i and -o must be provided in case action is generate-internal-user-file",
                "-a", "generate-internal-user-file", "-i", "users.csv");
        Path csv = dir.resolve("absent.csv");
        // A missing CSV goes through the same refusal path, and its reason is the path followed by
        // the system's wording for a missing file.
        Cli.assertRefused(OpenSearchUtil.class, csv + " (No such file or directory)",
                "-a", "generate-internal-user-file", "-i", csv.toString(), "-o", "absent.yml");
    }
}
