/*
 * Decodes a Base64 value given on the command line, either inline with -v or as the contents of
 * the file named by -f, prints the decoded text, and optionally writes it to the file named by -o.
 * Commons CLI parses the options, and the action name picks the branch of the switch. Any failure
 * prints the reason and the usage text, then exits with status -1.
 */
package com.elmera.oneap.tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;

public class CommonUtil {

    public static void main(String[] args) {
        String ret = "";

        Options options = new Options();
        HelpFormatter formatter = new HelpFormatter();

        // All available actions defined here
        ArrayList<String> actions = new ArrayList<String>(Arrays.asList(new String[]{
                        "decode_base64"
        }));
        // The -a value must match an entry in actions, and its position in that list is the switch
        // case, so reordering the list changes which branch runs.
        options.addOption(
                Option.builder("a").argName("action").hasArg().desc("Input actions : " + String.join(",", actions)).build());
        options.addOption(Option.builder("v").argName("value").hasArg().desc("Encoded value to decode").build());
        options.addOption(Option.builder("f").argName("value").hasArg().desc("File to get encoded value").build());
        options.addOption(Option.builder("o").argName("output").hasArg().desc("Put result to file or not").build());
        CommandLineParser parser = new DefaultParser();
        try {
            // Parse input parameter
            CommandLine line = parser.parse(options, args);
            // specify action to handle
            if (!line.hasOption("a")) {
                throw new Exception("-a required");
            }
            // check if action is available
            if (!actions.contains(line.getOptionValue('a'))) {
                throw new Exception("Actions must be one of " + String.join(",", actions));
            }

            // check that exactly one of value or file is provided for the decode action
            int i = 0;
            String action = line.getOptionValue('a');
            // i++ compares the action against the first entry, decode_base64. Exactly one of -f
            // and -v is accepted: giving neither or both throws.
            if (action.equals(actions.get(i++)) &&
                    ((!line.hasOption("f") && !line.hasOption("v")) ||
                            (line.hasOption("f") && line.hasOption("v")))) {
                throw new Exception(String.format("-v or -f must be provided in case action is %s", action));
            }

            // Handle action for each value here
            switch (actions.indexOf(line.getOptionValue('a'))) {
                case 0: // base 64
                    String value = line.getOptionValue("v");
                    // Given the check above, -f and -v never both appear, so the file text
                    // replaces the null -v value. The file bytes become a String in the platform
                    // default charset.
                    if (line.hasOption("f")) {
                      Path path = Paths.get(line.getOptionValue("f"));
                      value = new String(Files.readAllBytes(path));
                    }
                    // For example, -v aGk= yields "hi".
                    ret = decodeBase64(value);
                    break;
                default:
                    break;
            }

            String outputFile = "";
            if (line.hasOption("o")) {
                outputFile = line.getOptionValue("o");
            }
            System.out.println(ret);
            // An empty -o value skips the write, but the result is still printed either way.
            if (outputFile.length() > 0) {
                Path path = Paths.get(outputFile);
                Files.write(path, ret.getBytes());
            }
        }
        catch (Exception exp) {
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            formatter.printHelp("GetJsonValue", options, true);
            System.exit(-1);
        }
    }

    /**
     * Decodes the Base64 bytes and builds a String in the default charset. On any exception the
     * exception text becomes the return value, so main prints it, and writes it to -o, as if it
     * were the decoded result. The start message also goes to stdout, ahead of the result.
     */
    private static String decodeBase64(String value) {
        // will decode base64 value
        System.out.println(String.format("Start to decode base64 of value %s", value));
        try {
            Base64 base64 = new Base64();
            return new String(base64.decode(value.getBytes()));
        }
        catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }
}
