/*
 * Command-line tool that reads, edits or escapes JSON files through JsonPath expressions. main
 * parses the options with Commons CLI, checks that the action given by -a is known and that the
 * options it needs are present, then hands off to one private static helper chosen by the action's
 * position in the actions list. Each helper catches its own exceptions and returns a string (the
 * result, a status message or the exception text); main prints it and, with -o, appends it to a
 * file. The replace, addProperty and removeProperty actions overwrite the input file in place,
 * while extractFields builds quoted, delimited rows through the recursive getFieldValue.
 */
package com.elmera.oneap.tools;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;
import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JsonUtil {

    /**
     * Errors from parsing, from the checks below and from writing the -o file all land in the
     * single catch, which prints the reason and the usage and exits with status -1. Helper
     * failures never reach it, because the helpers return the exception text instead of throwing.
     */
    public static void main(String[] args) {
        String ret = "";
        Options options = new Options();
        HelpFormatter formatter = new HelpFormatter();
        // The order of this list is load-bearing: both the chain of option checks and the switch
        // rely on each action's index (0 extract through 7 unescape), so adding or reordering an
        // action means changing all three places together.
        ArrayList<String> actions = new ArrayList<String>(Arrays
                .asList("extract", "replace", "convert", "addProperty",
                        "escape", "removeProperty", "extractFields", "unescape"));

        options.addOption(Option.builder("a").argName("action").hasArg()
                .desc("Input actions : " + String.join(",", actions)).build());
        options.addOption(
                Option.builder("x").argName("xpath").hasArg().desc("XPath to json field").build());
        options.addOption(Option.builder("f").argName("json file").hasArg()
                .desc("Input path to json file").build());
        options.addOption(
                Option.builder("v").argName("value").hasArg().desc("Value to replace").build());
        options.addOption(Option.builder("n").argName("name").hasArg()
                .desc("Name json property to add or remove").build());
        options.addOption(
                Option.builder("o").argName("output").hasArg().desc("Put result to file or not").build());
        // Values are split on commas and any number may follow, so "-i a,b#c" yields the two
        // fields "a" and "b#c".
        options.addOption(Option.builder("i").argName("items").hasArg()
                .desc("Specify fields to extract").valueSeparator(',').numberOfArgs(Option.UNLIMITED_VALUES).build());
        options.addOption(Option.builder("d").argName("delimiter").hasArg()
                .desc("Specify delimiter in the output file").build());
        // A flag without an argument; only the replace action reads it, to treat -v as a path
        // whose file content becomes the value.
        options.addOption(Option.builder("file").argName("isFile")
                .desc("value or file content").build());

        DefaultParser defaultParser = new DefaultParser();
        try {
            CommandLine line = defaultParser.parse(options, args);

            if (!line.hasOption("a"))
                throw new Exception("-a required");
            // Because of this check the switch below can never fall into its default branch.
            if (!actions.contains(line.getOptionValue('a')))
                throw new Exception("Actions must be one of " + String.join(",", actions));

            // Checks the required options per action, in the order of the actions list
            int i = 0;
            String action = line.getOptionValue('a');
            // i++ runs on every test whether or not the action matched, because the left side of
            // each && is always evaluated, so each test compares against the next entry of the
            // list in turn.
            if (action.equals(actions.get(i++))
                    && (!line.hasOption("f") || !line.hasOption("x")))
                throw new Exception(
                        String.format("-f and -x must be provided in case action is %s", action));
            if (action.equals(actions.get(i++))
                    && (!line.hasOption("f") || !line.hasOption("x")
                    || !line.hasOption("v")))
                throw new Exception(
                        String.format("-f and -x and -v must be provided in case action is %s",
                                action));
            if (action.equals(actions.get(i++)) && !line.hasOption("v"))
                throw new Exception(
                        String.format("-v must be provided in case action is %s", action));
            if (action.equals(actions.get(i++))
                    && (!line.hasOption("f") || !line.hasOption("x")
                    || !line.hasOption("v") || !line.hasOption("n")))
                throw new Exception(
                        String.format("-f and -x and -v and -n must be provided in case action is %s",
                                action));
            if (action.equals(actions.get(i++)) && !line.hasOption("f"))
                throw new Exception(
                        String.format("-f must be provided in case action is %s", action));
            if (action.equals(actions.get(i++))
                    && (!line.hasOption("f") || !line.hasOption("x") || !line.hasOption("n")))
                throw new Exception(
                        String.format("-f and -x and -n must be provided in case action is %s", action));
            if (action.equals(actions.get(i++))
                    && (!line.hasOption("f") || !line.hasOption("x")
                    || !line.hasOption("i")))
                throw new Exception(
                        String.format("-f and -x and -i must be provided in case action is %s",
                                action));
            // An empty string means "no output file", so an -o given with an empty value also
            // skips the write.
            String outputFile = "";
            if (line.hasOption("o")) {
                outputFile = line.getOptionValue("o");
            }

            switch (actions.indexOf(line.getOptionValue('a'))) {
                case 0:
                    ret = getJsonValue(line.getOptionValue('f'), line.getOptionValue('x'));
                    break;
                case 1:
                	boolean isFile = line.hasOption("file");
                    ret = replaceJsonValue(line.getOptionValue('f'), line.getOptionValue('x'), 
                    		isFile, line.getOptionValue('v'));
                    break;
                case 2:
                    ret = convertJson2String(line.getOptionValue('v'));
                    break;
                case 3:
                    ret = addJsonNodeProperty(line.getOptionValue('f'), 
                    	line.getOptionValue('x'), line.getOptionValue('n'), line.getOptionValue('v'));
                    break;    
                case 4:
                    ret = escapeJsonInFile(line.getOptionValue('f'));
                    break;        
                case 5:
                    ret = removeJsonNodeProperty(line.getOptionValue('f'), 
                    	line.getOptionValue('x'), line.getOptionValue('n'));
                    break;
                case 6:
                    ret = getJsonValues(line.getOptionValue('f'), line.getOptionValue('x'), line.getOptionValues('i'), line.getOptionValue('d'));
                    break;
                case 7:
                    ret = unescapeJsonInFile(line.getOptionValue('f'));
                    break;
                default:
                    break;
            }

            // The result is printed even when it is an exception message returned by a helper.
            System.out.println(ret);
            if (outputFile.length() > 0) {
                Path path = Paths.get(outputFile);
                // CREATE with APPEND lets repeated runs accumulate in one file; the bytes use the
                // platform default charset and no newline is added.
                Files.write(path, ret.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception exp) {
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            formatter.printHelp("JsonUtil", options, true);
            System.exit(-1);
        }
    }

    /**
     * The file is decoded with the platform default charset. When the path yields a JSONArray, for
     * example from $..name, each element's toString is joined with CRLF: ["a","b"] builds
     * "\r\na\r\nb", and substring(2) strips the leading "\r\n". An empty array returns "[]". A
     * missing path or bad JSON returns the exception text.
     */
    private static String getJsonValue(String jsonFile, String xpath) {
        System.out.println(String.format("Start to extract value at %s in file %s", xpath, jsonFile));

        String ret = "";
        try {
            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path));
            Object data = JsonPath.parse(json).read(xpath);
            if (data instanceof JSONArray) {
                JSONArray arr = (JSONArray) data;
                for (Object item : arr) {
                    ret += "\r\n" + item;
                }
                if (!ret.isEmpty()) {
                    ret = ret.substring(2);
                } else {
                    ret = "[]";
                }
            } else {

                // A null value prints as "null", as it does inside an array.
                ret = String.valueOf(data);
            }
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }

        return ret;
    }

    /**
     * Separates alternative fields; String.split treats it as a regex, but "#" has no special
     * meaning there, so it splits literally.
     */
    private static String REGEX_OR_CHAR = "#";

    /**
     * Only index 0 is consulted in getFieldValue.
     */
    private static String[] transformFuncts = {"$html2plaintext"};

    private static final Escaper SHELL_ESCAPE;

    static {
        // Doubles backslashes and turns each double quote into two, the second stage of
        // convertJson2String.
        Escapers.Builder builder = Escapers.builder();
        builder.addEscape('\\', "\\\\");
        builder.addEscape('\"', "\"\"");
        SHELL_ESCAPE = builder.build();
    }

    private static final Escaper REGEX_ESCAPE;

    static {
        // Doubles backslashes once more, so a backslash from the Gson step ends up as four.
        Escapers.Builder builder = Escapers.builder();
        builder.addEscape('\\', "\\\\");
        REGEX_ESCAPE = builder.build();
    }

    /**
     * The "#" test comes first, so "title#name" tries "title" and, if that gives "", tries "name";
     * the first non-empty result wins, otherwise "" is returned. Since each alternative is a full
     * field, a prefix such as "$insert." can serve as a fallback after "#". Each call also prints
     * the field it is resolving to stdout.
     */
    private static String getFieldValue(Object data, String field) {
        String ret = "";
        try {
            System.out.println("field: " + field);
            if (field.contains(REGEX_OR_CHAR)) {
                String[] orFields = field.split(REGEX_OR_CHAR);
                for (String orField : orFields) {
                    ret = getFieldValue(data, orField);
                    if (!ret.isEmpty()) return ret;
                }
            } else if (field.startsWith(JsonUtil.transformFuncts[0])) {
                // The "." after the prefix matches any character, and group 2 is the remainder:
                // "$html2plaintext.body" reads "body" and returns its Jsoup text. A field that is
                // exactly "$html2plaintext" does not match and gives "".
                Matcher m = Pattern.compile("(\\$html2plaintext.)(.*)", Pattern.MULTILINE).matcher(field);
                if (m.find()) {
                    field = m.group(2);
                    ret = JsonUtil.html2plainText(getFieldValue(data, field));
                }
            } else if (field.startsWith("$insert.")) {
        	    // Returns the text after the prefix without reading the data, so "$insert.N/A"
        	    // always yields "N/A".
        	    Matcher m = Pattern.compile("(\\$insert.)(.*)", Pattern.MULTILINE).matcher(field);
                if (m.find()) {
                    ret = m.group(2);
                }
            } else {

                // Only String, number and boolean values are taken; objects, arrays and null leave the
                // result "". Missing paths and cast errors are swallowed below and also give "".
                Object obj = JsonPath.parse(data).read("$." + field);
                if (obj instanceof String) ret = (String) obj;
                if (obj instanceof Number || obj instanceof Boolean) ret = obj.toString();
            }
        }
        catch (PathNotFoundException e) {
            System.out.println(e.toString());
        }
        catch (ClassCastException e) {
            System.out.println(e.toString());
        }
        return ret;
    }

    private static String html2plainText(String html) {
        // text() returns the visible text of the parsed markup with tags removed and whitespace
        // collapsed.
        Document doc = Jsoup.parse(html);
        return doc.text();
    }

    /**
     * Builds CSV-like output: each value is wrapped in double quotes with inner quotes doubled,
     * values are joined by the delimiter (default ","), and each row ends with CRLF. Example: item
     * {"a":"x","b":"say \"hi\""} with fields a,b gives "x","say ""hi""" followed by CRLF. A
     * non-array or empty-array result is handled as one row built from the whole result.
     */
    private static String getJsonValues(String jsonFile, String xpath, String[] extractedFields, String delimiter) {
        String fields = String.join(", ", extractedFields);
        System.out.println(String.format("Start to extract value at %s[%s] in file %s", xpath, fields, jsonFile));

        String field;
        String ret = "";
        if (delimiter == null || delimiter.isEmpty())
            delimiter = ",";
        try {
            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path));
            Object data = JsonPath.parse(json).read(xpath);
            if (data instanceof JSONArray && ((JSONArray) data).size() > 0) {
                JSONArray arr = (JSONArray) data;
                for (int i = 0; i < arr.size(); i++) {
                    for (String f : extractedFields) {
                        field = getFieldValue(arr.get(i), f);
                        ret += '\"' + field.replace("\"", "\"\"") + '\"' + delimiter;
                    }
                    // Removes the trailing delimiter by its length, so multi-character delimiters
                    // such as "; " are trimmed correctly.
                    ret = ret.substring(0, ret.length() - delimiter.length()) + "\r\n";
                }
            } else {
                for (String f : extractedFields) {
                    field = getFieldValue(data, f);
                    ret += '\"' + field.replace("\"", "\"\"") + '\"' + delimiter;
                }
                ret = ret.substring(0, ret.length() - delimiter.length()) + "\r\n";
            }
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
        return ret;
    }

    /**
     * The value is always stored as a JSON string, even when it looks like a number or JSON text;
     * with -file it is the file content read with the default charset. The whole document is
     * written back in UTF-8 over the original file, and only a status message is returned.
     */
    private static String replaceJsonValue(String jsonFile,
                                           String xpath,
                                           boolean isFile,
                                           String filePathOrValue) {
        try {
            System.out.println(
                    String.format("Start to replace value at %s with value/file %s in file %s", xpath, filePathOrValue,
                            jsonFile));

            String value = filePathOrValue;
            if (isFile) {
                value = new String(Files.readAllBytes(Paths.get(filePathOrValue)));
            }
            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String newJsonString =
                    JsonPath.parse(json).set(xpath, value).jsonString();
            Files.write(path, newJsonString.getBytes(StandardCharsets.UTF_8));
            return String.format("Finish replacing value at %s with value %s in file %s", xpath,
                    value, jsonFile);
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }

    /**
     * Produces a string for embedding in a quoted shell or regex context. Trace for input a"b:
     * Gson gives "a\"b" with surrounding quotes, the shell step gives ""a\\""b"", and the regex
     * step gives ""a\\\\""b"".
     */
    private static String convertJson2String(String json) {
        try {
            System.out.println(String.format("Start to convert %s", json));

            Gson g = new Gson();
            String jsonEscape = g.toJson(json);
            String shellEscape = SHELL_ESCAPE.escape(jsonEscape);
            String regexEscape = REGEX_ESCAPE.escape(shellEscape);
            return regexEscape;
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }

    /**
     * Returns the file content escaped as a JSON string body (quotes, backslashes and control
     * characters escaped); the file itself is not modified.
     */
    private static String escapeJsonInFile(String jsonFile) {
        try {
            System.out.println(String.format("Start to convert json in file %s", jsonFile));

            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path));

            return StringEscapeUtils.escapeJson(json);
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }

    private static String unescapeJsonInFile(String jsonFile) {
        try {
            System.out.println(String.format("Start to unescape json in file %s", jsonFile));

            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path));

            // Like escape, the result is only returned and never written back to the file.
            return StringEscapeUtils.unescapeJson(json);
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }

    /**
     * put adds key name with value as a JSON string to each object matched by xpath, replacing any
     * existing value of that key. The result is written back in UTF-8, and the same serialised
     * document is returned.
     */
    private static String addJsonNodeProperty(String jsonFile, String xpath, String name, String value) {
        System.out.println(String.format("Start to add value %s at %s in file %s", value, xpath, jsonFile));

        try {
            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            DocumentContext documentContext = JsonPath.parse(json);
            documentContext = documentContext.put(xpath, name, value);
            Files.write(path, documentContext.jsonString().getBytes(StandardCharsets.UTF_8));
            return documentContext.jsonString();
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }

    private static String removeJsonNodeProperty(String jsonFile, String xpath, String name) {
        System.out.println(String.format("Start to remove node %s at %s in file %s", name, xpath, jsonFile));

        try {
            Path path = Paths.get(jsonFile);
            String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            DocumentContext documentContext = JsonPath.parse(json);
            // The path is built by plain concatenation, so xpath "$.a" and name "b" delete
            // "$.a.b"; a name holding dots or brackets is read as further path steps.
            documentContext = documentContext.delete(xpath + "." + name);
            // The modified document replaces the file's content and is also returned for printing.
            Files.write(path, documentContext.jsonString().getBytes(StandardCharsets.UTF_8));
            return documentContext.jsonString();
        } catch (Exception ex) {
            System.err.println(ex);
            return ex.toString();
        }
    }


}
