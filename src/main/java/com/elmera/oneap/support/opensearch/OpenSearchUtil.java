/*
 * Command-line tool that either hashes a value with the security plugin's Hasher or merges users
 * from a CSV file into an existing YAML user file. main parses the options and checks that -a
 * names a known action and that the action's required options are present. It then dispatches on
 * the action's index and prints the result. Any failure, from parsing to file I/O, prints the
 * reason and usage text to stderr and exits with -1.
 */
package com.elmera.oneap.support.opensearch;

import com.elmera.oneap.support.opensearch.model.OpenSearchUser;
import com.amazon.opendistroforelasticsearch.security.tools.Hasher;
import com.opencsv.bean.CsvToBeanBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class OpenSearchUtil {
    public static void main(String[] args) {
        String ret = "";
        Options options = new Options();
        HelpFormatter formatter = new HelpFormatter();
        // The order matters: index 0 is the hash action and index 1 the file action, both for the
        // i++ checks and for the switch cases below.
        ArrayList<String> actions = new ArrayList<>(
                Arrays.asList("hash", "generate-internal-user-file"));
        options.addOption(Option.builder("a").argName("action").hasArg()
                .desc("Input actions : " + String.join(",", actions)).build());
        options.addOption(
                Option.builder("v").argName("value").hasArg().desc("Value to hash").build());
        options.addOption(Option.builder("i").argName("input-csv-file").hasArg()
                .desc("Input path to csv file").build());
        options.addOption(Option.builder("o").argName("output-yml-file").hasArg()
                .desc("Output yml file").build());
        DefaultParser defaultParser = new DefaultParser();

        try {

            CommandLine line = defaultParser.parse(options, args);
            if (!line.hasOption("a")) {
                throw new Exception("-a required");
            }
            if (!actions.contains(line.getOptionValue('a'))) {
                throw new Exception("Actions must be one of " + String.join(",", actions));
            }
            // i advances once per check, so the first block tests actions.get(0) and the second
            // tests actions.get(1). Reordering either the checks or the list would pair an action
            // with the wrong required options.
            int i = 0;
            String action = line.getOptionValue('a');
            if (action.equals(actions.get(i++))) {
                if (!line.hasOption("v")) {
                    throw new Exception(
                            String.format("-v must be provided in case action is %s", action));
                }
            }
            if (action.equals(actions.get(i++))) {
                if (!line.hasOption("i") || !line.hasOption("o")) {
                    throw new Exception(
                            String.format("-i and -o must be provided in case action is %s", action));
                }
            }
            // indexOf cannot yield -1 here, since the contains check above already rejected
            // unknown actions.
            switch (actions.indexOf(line.getOptionValue('a'))) {
                case 0:
                    ret = Hasher.hash(line.getOptionValue('v').toCharArray());
                    break;
                case 1:
                    ret = generateInternalUserFileFromCSV(line.getOptionValue('i'), line.getOptionValue('o'));
                    break;
            }
            System.out.println(ret);
        } catch (Exception exp) {
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            formatter.printHelp("JsonUtil", options, true);
            System.exit(-1);
        }
    }


    /**
     * Parses every CSV row into an OpenSearchUser, loads the mapping already in the output file,
     * and stores each user's toMap() under its username. A username that already exists, or
     * repeats in the CSV, is overwritten, so the last row wins. The output file must already exist
     * and hold a YAML mapping.
     */
    public static String generateInternalUserFileFromCSV(String input, String output) throws Exception {
        String ret = "done";
        FileReader csvReader = new FileReader(input);
        List<OpenSearchUser> opensearchUsers = new CsvToBeanBuilder(csvReader)
                .withType(OpenSearchUser.class).build().parse();
        csvReader.close();
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps as indented lines rather than inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yaml = new Yaml(options);
        FileReader yamlReader = new FileReader(output);
        Map yamlMap = yaml.load(yamlReader);
        yamlReader.close();
        for (OpenSearchUser user : opensearchUsers) {
            yamlMap.put(user.getUsername(), user.toMap());
        }
        // FileWriter truncates the file, so the load above must finish before this point.
        FileWriter yamlWriter = new FileWriter(output);
        yaml.dump(yamlMap, yamlWriter);
        yamlWriter.close();
        return ret;
    }
}
