/*
 * Encrypts chosen fields in one or more .txt config files from the command line. main sets up a
 * console logger at INFO, then runs checkHelp, checkLogLevel, processArguments and startCipher in
 * that order. processArguments fills the static file and field lists that startCipher reads, so it
 * must run first. Each listed file goes to its own ConfigFileAction, which gets the collected
 * field names when any were given. Any exception escaping these steps is logged with a hint to
 * rerun with -debug.
 */
package tim.cipher.java;

import any.any.ConfigFileAction;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class TIMcipherPswdV3
{
	public static final int   RELEASE   = 20180906;
	/**
	 * Every argument not ending in .txt is stored here as a field name, and the same list applies
	 * to every file.
	 */
	private static ArrayList  fieldsArr = new ArrayList();
	private static ArrayList  filesArr  = new ArrayList();
	static Logger             logger    = Logger.getLogger(TIMcipherPswdV3.class);
	

	public static void main(String[] args)
	{
		try
		{

			String pattern = "%d{yyyy-MM-dd, HH:mm:ss,SSS}-%-5p: %m%n";
			PatternLayout layout = new PatternLayout(pattern);
			ConsoleAppender appender = new ConsoleAppender(layout);
			logger.addAppender(appender);
			logger.setLevel(Level.INFO);
			
			logInfo("TIM cipher PSWD release: " + RELEASE);
			
			// Help is checked before -debug is stripped, so an argument list of only -debug is not
			// empty and does not trigger help.
			checkHelp(args);
			args = checkLogLevel(args);
			logDebug("main() - starting execution");
			logInfo("Reading arguments...");
			processArguments(args);
			logInfo("Start of encryption...");
			startCipher();
			logInfo("Encryption has been completed successfully.");
			logDebug("main() - ending execution");
		}
		catch (Exception e)
		{
			logError("Set the run time parameter '-debug' for more log messages.", e);
		}
	}

	private static void checkHelp(String[] args)
	{
		if (args.length == 0)
			startHelpMsg();
		for (int i = 0; i < args.length; i++)
			if ((args[i].equals("-?")) || (args[i].equalsIgnoreCase("-help")))
				startHelpMsg();
	}

	private static String[] checkLogLevel(String[] args)
	{
		ArrayList tArgsList = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-debug")) {
				logger.setLevel(Level.DEBUG);
			} else
				tArgsList.add(args[i]);
		}
		// When every argument was -debug, the original array is returned, so processArguments then
		// treats -debug as a field name.
		if (tArgsList.size() == 0)
			return args;
		String[] tArgs = new String[tArgsList.size()];
		for (int i = 0; i < tArgsList.size(); i++)
			tArgs[i] = ((String)tArgsList.get(i));
		return tArgs;
	}

	private static void processArguments(String[] args)
	{
		logDebug("processArguments() - starting execution.");
		int args_length = args.length;
		logDebug("processArguments() - Argument's length - " + args_length);
		for (int i = 0; i < args_length; i++) {
			logDebug("processArguments() - argument is '" + args[i] + "'.");
			// The suffix test ignores case and argument order, so "config.txt user port" gives
			// files [config.txt] and fields [user, port].
			if (args[i].toLowerCase().endsWith(".txt"))
			{
				if (isFileExists(args[i])) {
					logDebug("processArguments() - File name is '" + args[i] + "'.");
					filesArr.add(args[i]);
				} else {
					// A missing file is only logged and skipped; the remaining arguments are still
					// processed.
					logError("processArguments() - File '" + args[i] + "' does not exist or could not be found. Check and try again!");
				}
			}
			else
			{
				fieldsArr.add(args[i]);
			}
		}
		logDebug("processArguments() - ending execution.");
	}

	private static boolean isFileExists(String fileName)
	{
		logDebug("isFileExists() - starting execution.");
		logDebug("isFileExists() - checking file '" + fileName + "'...");
		File f = new File(fileName);
		if (f.exists()) {
			logDebug("isFileExists() - file exists!");
		} else {
			logDebug("isFileExists() - file does not exists!");
		}
		logDebug("isFileExists() - ending execution.");
		// exists() is queried again here rather than reusing the result logged above.
		return f.exists();
	}

	private static void startHelpMsg()
	{
		logInfo("\nAll defined properies are possible to encrypt starting from v" + RELEASE + ".Examples: \n1)\nTIMcipherPswd.jar config.txt\n\tthis is the default encription. Only the 'password' field will be\n\tencrypted within the config.txt file;\n2)\nTIMcipherPswd.jar config.txt passwordLdap user port\n\tthis command will encrypt the default 'password' field and additionally 3 fields:\n\t\t'passwordLdap'\n \t\t'user'\n\t\t'port'\n\tany field can be encrypted, just add the field's name after the file name;\n3)\nTIMcipherPswd.jar config.txt config2.txt config3.txt user\n\tthis command will encrypt the 'password' and 'user' fields for the following config files\n\t\t'config.txt'\n\t\t'config1.txt'\n\t\t'config2.txt'\n4)\nTIMcipherPswd.jar config.txt -debug\n\tIf any issues are appearing, run the command with the 'debug' parameter:\n");
		// Help always ends the program with status 0, so no encryption runs after it.
		System.exit(0);
	}

	private static void startCipher()
	{
		logDebug("startCipher() - starting execution.");
		// With no files, the errors are logged and the program exits with status 1, so main
		// reports no success.
		if (filesArr.size() == 0) {
			logError("There are no any config file for encryption purpose.");
			logError("Set to the input the config file name.");
			System.exit(1);
		}
		for (int i = 0; i < filesArr.size(); i++) { 
			File configFile = new File((String) filesArr.get(i));
			logInfo("");
			logInfo("~~~~~~~~~~~~~'" + configFile.getAbsolutePath() + "'~~~~~~~~~~~~~");
			logDebug("startCipher() - encrypting '" + filesArr.get(i) + "'...");
			// Stays null when no fields were given; otherwise fields [user, port] become "user,
			// port".
			String tempFeilds = null;
			if (fieldsArr.size() > 0) {
				for(int j = 0; j < fieldsArr.size(); j++) {
					if (tempFeilds == null) {
						tempFeilds = fieldsArr.get(j).toString();
					} else {
						tempFeilds += ", " + fieldsArr.get(j);
					}
				}
			}
			logInfo("Following fields will be encrypted: " + tempFeilds );
			// Files reach this list only through the .txt check in processArguments, so this test
			// repeats that filter on the absolute path.
			if (configFile.getAbsolutePath().toLowerCase().endsWith(".txt")) {
		        ConfigFileAction configFileAction = null;
		        logger.debug("Following properties set for encryption: " + tempFeilds);
		        if(tempFeilds != null) {
		        	// Spaces are removed before splitting, so "user, port" becomes ["user",
		        	// "port"]; a field name containing a space or comma would not survive this
		        	// round trip unchanged.
		        	String[] additionaEncStr = tempFeilds.replace(" ", "").split(",");
		        	configFileAction = new ConfigFileAction(additionaEncStr);
		        }
		        else {
		        	// With no fields given, ConfigFileAction is built without a field list.
		        	configFileAction = new ConfigFileAction();
		        }
		         
					configFileAction.ProcessConfigFile(configFile);
			}
		}
		logDebug("startCipher() - ending execution.");
	}

	private static void logInfo(String string)
	{
		// Messages appear only when the level is exactly DEBUG or INFO, the only two levels this
		// class sets.
		if (logger.getLevel() == Level.DEBUG)
			logger.info(string);
		if (logger.getLevel() == Level.INFO)
			logger.info(string);
	}

	private static void logDebug(String string)
	{
		// Debug output is printed only after -debug switched the level.
		if (logger.getLevel() == Level.DEBUG)
			logger.debug(string);
	}

	private static void logError(String string)
	{
		logger.error(string);
	}

	private static void logError(String string, Exception e)
	{
		logger.error(string, e);
	}
	
	public static String arrayToDelimitedString(Object[] arr, String delim)  
    {  
        // A null array yields the text "null" and an empty array yields ""; for example ["a", "b"]
        // with "," gives "a,b".
        if (arr == null)  
        {  
            return "null";  
        }  
        StringBuffer sb = new StringBuffer();  
        for (int i = 0; i < arr.length; i++)  
        {  
            if (i > 0)  
            {  
                sb.append(delim);  
            }  
            sb.append(arr[i]);  
        }  
        return sb.toString();  
    }  
}
