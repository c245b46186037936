/*
 * Extracts one capture group from the first regex match in a literal string or a file's contents,
 * optionally Base64-encodes it, and prints it. main parses and checks the options, then passes
 * them to execExtractValueFromRegEx, which reads, matches and transforms.
 */
package com.elmera.oneap.tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ExtractValueFromRegEx 
{
    public static void main(String[] args) 
	{
		Options options = new Options();
		HelpFormatter formatter = new HelpFormatter();
		// -f takes no argument; its presence alone makes -s a file path instead of a literal
		// value.
		options.addOption(Option.builder("f").argName("isFile").hasArg(false) .desc("option s is file path or string value").build());
		options.addOption(Option.builder("s").argName("fileOrValue").hasArg().desc("Value or file path").build());
		options.addOption(Option.builder("r").argName("regex").hasArg().desc("Regular Expression").build());
		options.addOption(Option.builder("p").argName("part").hasArg().desc("Extracted Part").build());
		options.addOption(Option.builder("t").argName("transform").hasArg().desc("Value Transformation").build());
		boolean 	isFile = false;
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine line = parser.parse(options , args);
			isFile = line.hasOption("f");
			// A missing -s, -r or -p, or a non-numeric -p, ends in the catch below, which prints
			// help and exits with -1.
			if(!line.hasOption("s") || !line.hasOption("r") || !line.hasOption("p") )
				throw(new Exception("Not enough arguments"));
			String transformation = line.getOptionValue('t') == null? "none" : line.getOptionValue('t');
			System.out.println(ExtractValueFromRegEx.execExtractValueFromRegEx(isFile, line.getOptionValue('s'), line.getOptionValue('r'), Integer.parseInt(line.getOptionValue('p')), transformation));
		}
		catch(Exception exp)
		{
			System.err.println("Parsing failed.  Reason: " + exp.getMessage() );
			formatter.printHelp("ExtractValueFromRegEx", options, true);
			System.exit(-1);
		}
	}
    /**
     * Errors here come back as the exception's text, not thrown, so main prints them like a
     * result.
     */
    private static String execExtractValueFromRegEx(boolean isFile, String valueOrFilePath, String regex, int part, String transformation)
    {
		System.out.println("regex :" + regex);
		String ret = "";
		String value = valueOrFilePath;
		try
		{
			if(isFile)
			{
				Path path = Paths.get(valueOrFilePath);
				System.out.println("Get value from " + path);
				value = new String(Files.readAllBytes(path));
			}

			// MULTILINE lets ^ and $ match at each line break of file contents.
			Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(value);

			// Only the first match counts, and with none the result stays empty; for regex
			// id=(\d+) on "id=42", part 1 gives "42" and part 0 the whole match.
			if (m.find()) {
				ret = m.group(part);
			}
			// Only base64encode, in any case, changes the text, turning "42" into "NDI=".
			switch(transformation.toLowerCase())
			{
				case "base64encode": ret = Base64.getEncoder().encodeToString(ret.getBytes());
					break;
				default:break;
			}
			return(ret);
		}
		catch (Exception ex) {
			System.out.println("Exeption:" + ex);
			return (ex.toString());
		}
	}
}
