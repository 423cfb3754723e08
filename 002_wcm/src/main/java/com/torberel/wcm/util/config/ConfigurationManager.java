package com.torberel.wcm.util.config;

import com.sap.tc.logging.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Description: The ConfigurationManager loads configuration data from a set
 * of properties files.
 */

public class ConfigurationManager
{
    private static final String CONFIG_INCLUDE = "include";
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can still exist
     * beside it.
     */
    private static  ConfigurationManager s_configurationManager;

    public ConfigurationManager()
    {  }

    public File getFile(String filename) {
      return null;
    }

    public void clearAllProperties(){}

    /**
     * Loads properties of a configuration
     * @param configurationName the name of the configuration file.
     * The manager will first try to find the file next to the location of this class.
     * If the file is not found there, the search is done in all directories of the classpath
     * and finally through the class loader.
     * Other properties files to be included are searched for in the same way
     */
    public Properties loadProperties( String configurationName) throws Exception
    {
        return loadProperties(configurationName, (Properties )null);
    }

	/**
	 * Loads properties of a configuration with the additional option to use the location of the
	 * class of the current caller to resolve the location of the properties
	 * @param caller the object from which the properties should be loaded
	 * @param configurationName the name of the configuration file.
	 * The manager will first try to find the file next to the location of the caller's class.
	 * If the file is not found there, the search is done in all directories of the classpath
	 * and finally through the caller's class loader.
	 * Other properties files to be included are searched for in the same way
	 */
	public Properties loadProperties(Object caller, String configurationName) throws Exception {
	    return loadProperties(caller, configurationName, null);
	}

    /**
     * Loads properties of a configuration with the option to replace <% %> entries.
     * @param configurationName the name of the configuration file. The manager will first try to find the file
     * next to the location of this class. If the file is not found there, the search is done in all
     * directories of the classpath and finally through the class loader. Other properties files to be included
     * are searched for in the same way
     */
    public Properties loadProperties( String configurationName, Properties replaceStrings) throws Exception
    {
        // Passing this means the class of this manager, or of its subclass, decides where the file
        // is looked for.
        return loadProperties(this, configurationName, replaceStrings);
    }

	/**
	 * Loads properties of a configuration with the option to replace <% %> entries with the additional option to use
	 * the location of the class of the current caller to resolve the location of the properties
	 * @param caller the object from which the properties should be loaded
	 * @param configurationName the name of the configuration file. The manager will first try to find the file
	 * next to the location of the caller's class. If the file is not found there, the search is done in all
	 * directories of the classpath and finally through the caller's class loader. Other properties files to be
	 * included are searched for in the same way
	 */
	public Properties loadProperties(Object caller, String configurationName, Properties replaceStrings) throws Exception
	{
		return lowLoadProperties(caller,configurationName, replaceStrings);
	}
    /**
     * Loads the properties from the given file including the properties of included files
     * @param directoryPath String
     * @param fileName String
     * @return Properties
     * @throws Exception
     */
    public Properties loadPropertiesFromPath(String directoryPath, String fileName) throws Exception
    {
      return loadPropertiesFromPath(directoryPath, fileName, null);
    }

	/**
	 * A file given by a bare name has no parent, so its includes are resolved against the working
	 * directory.
	 */
	private String getParentDirectory(File file)
	{
		File parentDirectoryFile = file.getAbsoluteFile().getParentFile();
		if(parentDirectoryFile != null)
			return parentDirectoryFile.getAbsolutePath();
		else
			return "/";
	}

	/**
	 * Loads the properties from the given file with the option to replace <% %> entries
	 * @param directoryPath
	 * @param fileName
	 * @param replaceStrings
	 * @return Properties
	 * @throws Exception
	 */
	public Properties loadPropertiesFromPath(String directoryPath, String fileName, Properties replaceStrings) throws Exception
	{
		Properties internalProperties = new Properties();

		// read internal and all included properties
		File configurationFile = new File(directoryPath, fileName);
		internalProperties = readConfigurationFile(configurationFile,replaceStrings);

		return internalProperties;
	}

	protected Properties lowLoadProperties( Object caller,String configurationFile, Properties replaceStrings) throws Exception
	{
		// read internal properties
		Properties internalProperties = new Properties();
		internalProperties = readConfigurationFile(caller,configurationFile,replaceStrings);
		return internalProperties;
	}

    private Properties readConfigurationFile(File configurationFile, Properties replaceStrings) throws Exception
    {
      Properties properties = new Properties();
	    // A missing top-level file throws FileNotFoundException here. Missing include files are
	    // skipped by importProperties before they get this far.
	    InputStream tmpInputStream = new FileInputStream(configurationFile);
	    try
	    {
	      properties.load(tmpInputStream);
	    }
	    catch (Exception x)
	    {
        throw x;
	    }
	    finally
	    {
	      // The stream is closed whether or not loading fails.
	      tmpInputStream.close();
	    }

	    //remove whitespace around property values and file names
	    properties = trimProperties(properties);
	    //replace the strings with the replacement texts
	    if(replaceStrings != null)
		    replacePropertyStrings(properties, replaceStrings);

	    // Includes are read after trimming and replacement, so the include list itself may contain
	    // a <% %> placeholder.
	    properties =  importProperties(configurationFile, replaceStrings, properties);
      return properties;
	}

   private Properties readConfigurationFile(Object caller,String configurationFile, Properties replaceStrings) throws Exception
   {
      Properties properties = new Properties();

      // findConfigurationFilePath may return null. The file name is then resolved relative to the
      // working directory before the class loader fallback.
      File file = new File(findConfigurationFilePath(getClassPath(caller.getClass()), configurationFile), configurationFile);
      InputStream input = null;
      if (file.exists())
	      input = new FileInputStream(file);
      else
	      input = caller.getClass().getClassLoader().getResourceAsStream(configurationFile);

      // getResourceAsStream gives null when nothing is found. The FileNotFoundException raised
      // here lets the caller-based importProperties skip missing includes.
      if(input == null)
      {
	      throw new FileNotFoundException("failed to load " + configurationFile);
      }
      try
      {
	      //load it
	      properties.load(input);
      }
      finally
      {
	      input.close();
      }

      //remove whitespace around property values and file names
      properties = trimProperties(properties);

      //replace the strings with the replacement texts
      if(replaceStrings != null) {
	      replacePropertyStrings(properties, replaceStrings);
      }

      // Includes are resolved by name through the same search as this file, not relative to its
      // location.
      properties =  importProperties(caller,configurationFile, replaceStrings, properties);
      return properties;
   }

    private Properties trimProperties(Properties properties)
    {
      //remove whitespace around property values and file names
      Enumeration propertyNames = properties.keys();
      while (propertyNames.hasMoreElements()) {
        String key = (String) propertyNames.nextElement();
        // Only values change while the keys are enumerated, so the key set stays the same. For
        // example, "  a b  " becomes "a b".
        properties.setProperty(key, properties.getProperty(key).trim());
      }
      return properties;
    }

    private void replacePropertyStrings(Properties properties, Properties replaceStrings)
    {
      final String REPLACE_STRING_PREFIX = "<%";
      final String REPLACE_STRING_POSTFIX = "%>";

	    Enumeration oEnum = properties.propertyNames();
	    while(oEnum.hasMoreElements())
	    {
		    String name = (String)oEnum.nextElement();
		    String value = properties.getProperty(name);
		    //search for posible replacement string in the value
		    int startIndex = value.indexOf(REPLACE_STRING_PREFIX);
		    // Only the first placeholder in each value is replaced. endIndex is the first "%>"
		    // anywhere in the value, even before "<%", in which case nothing is replaced.
		    int endIndex = value.indexOf(REPLACE_STRING_POSTFIX);
		    //if replace prefix or postfix are found and not inside at the same place or wrong order
		    if(startIndex >= 0 && endIndex >= 0 && endIndex > startIndex + REPLACE_STRING_PREFIX.length())
		    {
			    //get the string which should be replaced
			    String replaceStringName = value.substring(startIndex+ REPLACE_STRING_PREFIX.length(), endIndex).trim();
			    // A blank name such as "<% %>" is skipped. An unknown name leaves the value
			    // unchanged. For example, "x<%home%>/y" with home=/opt becomes "x/opt/y".
			    if(replaceStringName.length() > 0)
			    {
				    //get the content before the replace string
				    String valueBeforeReplaceString = value.substring(0,startIndex);
				    //get the content behind the replace string
				    String valueBehindReplaceString;
				    if( endIndex+REPLACE_STRING_POSTFIX.length() < value.length())
					    valueBehindReplaceString = value.substring(endIndex+REPLACE_STRING_POSTFIX.length());
				    else
					    valueBehindReplaceString = "";
				    //get the replacement text for the replace string
				    String replacementText = replaceStrings.getProperty(replaceStringName);
				    if(replacementText != null)
					    properties.setProperty(name, valueBeforeReplaceString+replacementText+valueBehindReplaceString);
			    }
		    }
	    }
	  }

    /**
     * Find the directory containing a given configuration file, first next to the given
     * classpath location, then in the directories of the system classpath.
     * @param classpath the location to look at first, may be null
     * @param confFile the name of the configuration file to look for
     * @return the full path of the directory containing the file. null if the search fails or the file
     * resides in a ZIP/JAR
     */
    private String findConfigurationFilePath( String classpath, String confFile)
    {
      boolean found = false;
      String path = classpath;
      if (path != null)
      {
        // For a class directory, this is the folder holding the .class file. For a jar, it is the
        // folder holding the jar.
        String dir = new File(path).getParent();
        File vnfile = new File(dir, confFile);
        found = vnfile.exists();
        if (found) return dir;
      }

      StringTokenizer paths = new StringTokenizer(
            System.getProperty("java.class.path"), System.getProperty("path.separator"));
      // A separator is prepended to the file name, and File joins the parent and the child either
      // way.
      confFile = System.getProperty("file.separator") + confFile;
      while (found == false && paths.hasMoreTokens())
      {
        path = paths.nextToken();
        File cFile = new File(path);

        // A classpath entry that is a file, such as a jar, is searched in its directory. A
        // directory entry is searched inside.
        if (cFile.isFile())
        {
          File nFile = new File( cFile.getParent(), confFile );
          if (nFile.exists())
            return nFile.getParent();
        }
        else {
          File nFile = new File( cFile.getAbsolutePath(), confFile );
          if (nFile.exists())
           return nFile.getParent();
          }
      }

      // null means the file was not found on disk, and the caller falls back to the class loader.
      return null;
    }

    /* Retrieve the classpath of a classname */
    private String getClassPath(Class aClass)
    {
      final String JAR_FILE_PREFIX = "jar:file:", FILE_PREFIX = "file:";

      try {
        String name = aClass.getName().replace('.', '/') + ".class";
        ClassLoader classLoader = aClass.getClassLoader();
        // Any failure, including a null loader or resource, ends in the catch and yields null.
        String url = classLoader.getResource(name).toString();

        if (url.startsWith(JAR_FILE_PREFIX))
        {
          // This strips "!/" plus the entry name. For example,
          // "jar:file:/lib/a.jar!/com/x/C.class" becomes "/lib/a.jar".
          int to = url.length() - name.length() - 2;
          return url.substring(JAR_FILE_PREFIX.length(), to);
        }
        else
        {
          // For a plain file URL this is the path of the .class file itself.
          if (url.startsWith(FILE_PREFIX))
                  return url.substring(FILE_PREFIX.length());
          else
          {
            return null;
          }
        }
      } catch (Exception ex) {
        return null;
      }
    }


    /**
     * "include" holds a comma-separated list of files relative to the including file's directory.
     * Each listed file is read with its own includes already merged. Missing files are skipped.
     */
    private Properties importProperties(File configurationFile, Properties replaceStrings, Properties properties) throws Exception
    {
      //reed included files and add the properties to the properties
      String includeFiles = (String)properties.get( CONFIG_INCLUDE );
      if(includeFiles != null && includeFiles.length() > 0)
      {
        //add properties from imported files
        StringTokenizer tok = new StringTokenizer(includeFiles, ",");
        //Parse string
        while(tok.hasMoreTokens())
        {
          String includeFilename = tok.nextToken().trim();
          //get the full path to the file
          File includeFile = new File(getParentDirectory(configurationFile), includeFilename);
          //if file exists then add properties in it
          if (includeFile.exists())
          {
          	Properties includeProperties;
            includeProperties = readConfigurationFile(includeFile, replaceStrings);
            //in case of "special" properties (+property, -property) we have to merge the properties!
        	  Enumeration includePropertiesEnum = includeProperties.keys();
	        
        	  while (includePropertiesEnum.hasMoreElements())
        	  {
        		  String include = (String)includePropertiesEnum.nextElement();
        		  
        		  // "+key" appends to the base value with a comma, or sets it if the key is
        		  // absent. For example, base "a,b" with "+key=c" gives "a,b,c".
        		  if (include.startsWith("+"))
        		  {
        			  StringBuffer newValue;
        			  String includeKey = include.substring(1);
        			  if (properties.containsKey(includeKey))
        			  {
        				  newValue = new StringBuffer((String)properties.get(includeKey));
        				  newValue.append(","); // we need a kind of default separator
        				  newValue.append(includeProperties.get(include));
        			  }
        			  else
        			  {
        				  newValue = new StringBuffer((String)includeProperties.get(include));
        			  }
        			  properties.setProperty(includeKey, newValue.toString());
        		  }
        		  else if (include.startsWith("-"))
        		  {
        			  String includeKey = include.substring(1);
        			  if (properties.containsKey(includeKey)) {
        				  String includeValue = (String)includeProperties.get(include);
        				  if ((includeValue == null) || (includeValue.trim().length() <= 0))
        				  {
        					  properties.remove(includeKey);
        				  }
        				  else
        				  {
        					  StringBuffer newValue = new StringBuffer();
        					  StringTokenizer includeTokenizer = new StringTokenizer(includeValue, ",");
        					  HashSet includeTokens = new HashSet();
        					  while (includeTokenizer.hasMoreElements())
        					  {
        						  String token = (String)includeTokenizer.nextElement();
        						  includeTokens.add(token.trim());
        					  }
        					  String oldValue = (String)properties.get(includeKey);
        					  StringTokenizer tokenizer = new StringTokenizer(oldValue, ",");
        					  boolean isFirstValue = true;
        					  while (tokenizer.hasMoreElements())
        					  {
        						  String token = (String)tokenizer.nextElement();
        						  if (! includeTokens.contains(token.trim()))
        						  {
        							  if (! isFirstValue)
        							  {
        								  newValue.append(',');
        							  }
        							  newValue.append(token);
        							  isFirstValue = false;
        						  }
        					  }
        					  properties.setProperty(includeKey, newValue.toString());
        				  }
        			  }
        		  }
				else
				{
					// take the value before the "=" prefix is stripped from the key
					String includeValue = (String)includeProperties.get(include);
					// Plain keys overwrite the base value, and later includes override earlier
					// ones. The "=" prefix allows setting a key that itself starts with + or -, so
					// "=+x" sets "+x".
					if(include.startsWith("="))
						include = include.substring(1);
					properties.setProperty(include, includeValue);
				}
        	  }
          } // endif(includeFile.exists())
        }
      }
      return properties;
    }
    
    private Properties importProperties(Object caller, String configurationFile, Properties replaceStrings, Properties properties) throws Exception
    {
      //reed included files and add the properties to the properties
      String includeFiles = (String)properties.get( CONFIG_INCLUDE );
      if(includeFiles != null && includeFiles.length() > 0)
      {
        //add properties from imported files
        StringTokenizer tok = new StringTokenizer(includeFiles, ",");
        //Parse string
        while(tok.hasMoreTokens())
        {
          String includeFilename = tok.nextToken().trim();
          // Only FileNotFoundException is swallowed, which skips a missing include. Parse and I/O
          // errors still propagate.
          try
          {
            Properties includeProperties = readConfigurationFile(caller,includeFilename, replaceStrings);

            //in case of "special" properties (+property, -property) we have to merge the properties!
        	  Enumeration includePropertiesEnum = includeProperties.keys();
	        
        	  while (includePropertiesEnum.hasMoreElements())
        	  {
        		  String include = (String)includePropertiesEnum.nextElement();
        		  
        		  // The merge rules are the same as in the File-based importProperties.
        		  if (include.startsWith("+"))
        		  {
        			  StringBuffer newValue;
        			  String includeKey = include.substring(1);
        			  if (properties.containsKey(includeKey))
        			  {
        				  newValue = new StringBuffer((String)properties.get(includeKey));
        				  newValue.append(","); // we need a kind of default separator
        				  newValue.append(includeProperties.get(include));
        			  }
        			  else
        			  {
        				  newValue = new StringBuffer((String)includeProperties.get(include));
        			  }
        			  properties.setProperty(includeKey, newValue.toString());
        		  }
        		  else if (include.startsWith("-"))
        		  {
        			  String includeKey = include.substring(1);
        			  if (properties.containsKey(includeKey)) {
        				  String includeValue = (String)includeProperties.get(include);
        				  if ((includeValue == null) || (includeValue.trim().length() <= 0))
        				  {
        					  properties.remove(includeKey);
        				  }
        				  else
        				  {
        					  StringBuffer newValue = new StringBuffer();
        					  StringTokenizer includeTokenizer = new StringTokenizer(includeValue, ",");
        					  HashSet includeTokens = new HashSet();
        					  while (includeTokenizer.hasMoreElements())
        					  {
        						  String token = (String)includeTokenizer.nextElement();
        						  includeTokens.add(token.trim());
        					  }
        					  String oldValue = (String)properties.get(includeKey);
        					  StringTokenizer tokenizer = new StringTokenizer(oldValue, ",");
        					  boolean isFirstValue = true;
        					  while (tokenizer.hasMoreElements())
        					  {
        						  String token = (String)tokenizer.nextElement();
        						  if (! includeTokens.contains(token.trim()))
        						  {
        							  if (! isFirstValue)
        							  {
        								  newValue.append(',');
        							  }
        							  newValue.append(token);
        							  isFirstValue = false;
        						  }
        					  }
        					  properties.setProperty(includeKey, newValue.toString());
        				  }
        			  }
        		  }
				else
				{
					// take the value before the "=" prefix is stripped from the key
					String includeValue = (String)includeProperties.get(include);
					if(include.startsWith("="))
						include = include.substring(1);
					properties.setProperty(include, includeValue);
				}
        	  }
          }
          catch(FileNotFoundException fnf)
          {
	          Location.getLocation(getClass()).debugT(fnf.getMessage());
          }
        }
      }
      return properties;
    }

    /**
     * Returns the default ConfigurationManager instance. ConfigurationManager is a singleton.
     */
    public synchronized static ConfigurationManager getInstance()
    {
      // The method is synchronized, so concurrent first calls create only one instance.
      if (s_configurationManager == null)
      {
        s_configurationManager = new ConfigurationManager();
      }
      return s_configurationManager;
    }
    /**
     * Returns the entries under root with the prefix removed. For example, with root "db", "db"
     * maps to key "", "db.url" maps to "url", and "dbx" is left out. A null props gives null.
     */
    public static Properties getSubProperties(Properties props, String root)
    {
		if (props == null) return null;
		Properties newP = new Properties();
		Properties newProperties;
		
		newProperties = newProperties = (Properties)props.clone();
		String rootWithDot = root + ".";
		Enumeration eProps = newProperties.propertyNames();
		while (eProps.hasMoreElements())
		{
		  String key =  (String)eProps.nextElement();
		  if (key.equals(root))
		  {
			  // The root key itself is stored under the empty string.
			  newP.put("", newProperties.getProperty(key));
		  }
		  else if (key.startsWith(rootWithDot))
		  {
			  newP.put(key.substring(rootWithDot.length()), newProperties.getProperty(key));
		  }
		} 

		return newP;
    }
}
