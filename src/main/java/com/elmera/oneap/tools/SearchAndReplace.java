/*
 * Rewrites a text file in place from the command line, replacing every match of a regular
 * expression. main requires the -f, -s and -r options and passes their values to SearchAndReplace,
 * which reads the whole file, substitutes and overwrites it. Any failure prints a reason and exits
 * with status -1.
 */
package com.elmera.oneap.tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SearchAndReplace { 
	
	public static void main(String[] args) {
		
		Options options = new Options();
		
		HelpFormatter formatter = new HelpFormatter();
				
		options.addOption(Option.builder("f")
				.argName( "file" )
		        .hasArg()
		        .desc("Specify file path")
				.build());
		
		options.addOption(Option.builder("s")
				.argName( "SearchReg" )
		        .hasArg()
		        .desc("Searching regular expression" )
				.build());
		
		options.addOption(Option.builder("r")
				.argName( "ReplaceValue" )
		        .hasArg()
		        .desc("Replace value" )
				.build());
		
		CommandLineParser parser = new DefaultParser();

		try {
			CommandLine line = parser.parse( options, args );
			// validate that file, search and replace options have all been set
            if( !line.hasOption( "f" ) || !line.hasOption( "s" )|| !line.hasOption( "r" )) {
            	// This lands in the catch below, so a missing option gets the same message, usage
            	// help and exit code as a parse error.
            	throw new Exception( "Not enough arguments" );
            	
            } else {
            	// On false the reason was already printed, so only the exit status is left to set.
            	if (!SearchAndReplace(
            		line.getOptionValue( 'f' ), line.getOptionValue( 's' ), line.getOptionValue( 'r' )))
            		System.exit(-1);
            }
			
		}
		catch( Exception exp ) {
		    System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
		    formatter.printHelp( "DevopsTool", options, true);
		    System.exit(-1);
		}
	}
	
	public static boolean SearchAndReplace(String filePath, String regex, String value){
		System.out.println(String.format("Start to SearchAndReplace file %s with regex %s with value %s", filePath, regex, value));
		try {
			Path path = Paths.get(filePath);
			
            System.out.println("Get value from " + path);
            
			String read = new String(Files.readAllBytes(path));
			
			// MULTILINE makes ^ and $ match at each line, so the regex ^v=.* with the value v=2
			// rewrites every line that starts with v=.
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
			Matcher m = pattern.matcher(read);

			// The value is a replacement string, so $1 inserts group 1, and a literal $ or
			// backslash must be escaped.
			String replaced = m.replaceAll(value);
			// The read and the write both use the platform default charset.
			Files.write(path, replaced.getBytes());
			
			System.out.println("Find and Replace done!!!");
		}
		catch( Exception e ) {
		    System.err.println( "Search and replace failed.  Reason: " + e.getMessage() );
		    return false;
		}
		return true;
	}
	
}
