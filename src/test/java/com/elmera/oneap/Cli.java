package com.elmera.oneap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Runs the tools as a user would: main in this JVM, or in a child JVM where main exits. */
public final class Cli {
    private Cli() {
    }

    /** Runs main here and returns what it printed on stdout. */
    public static String run(Consumer<String[]> main, String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.accept(args);
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString();
    }

    /** The last line that a run printed: the result after the progress lines. */
    public static String lastLine(String printed) {
        String[] lines = printed.split("\n", -1);
        return lines[lines.length - 2];
    }

    /** Runs main in a child JVM with these JVM options; returns the exit status, a line break and stderr. */
    public static String runChild(List<String> jvmOptions, Class<?> program, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(program.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String stderr = new String(process.getErrorStream().readAllBytes());
        return process.waitFor() + "\n" + stderr;
    }

    /** Runs main in a child JVM and checks that it refuses the options with this reason and status 255. */
    public static void assertRefused(Class<?> program, String reason, String... args) throws Exception {
        String result = runChild(List.of(), program, args);
        assertTrue(result.startsWith("255\nParsing failed.  Reason: " + reason + "\n"), result);
    }
}
