/*
 * Downloads the XML toolkit jar and checks its content as a ZIP stream: it must contain the SAX
 * parser class entry and both a .rsa and a .sf signature file under meta-inf. Unlike the builder
 * handler it reads no entry content and stores nothing in the environment. It only adds its own
 * success, 403 and runtime-exception texts on top of the jar-level handling it inherits.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Connection handler for downloading the SAP XML Toolkit jar file.
 * 
 */
public class DownloadXMLToolkitJarHandler extends DownloadJarHandler
{
    /**
     * Fixed entry path compared with ZipEntry names, which use forward slashes.
     */
    private static final String PARSER_CLASS_NAME = "com/sap/engine/lib/xml/parser/SAXParser.class";

    private final static String RESKEY_MSG_ERROR_READING_ZIP = "xmsg_error_reading_zip";
    private final static String RESKEY_MSG_PARSERCLASS_NOT_FOUND = "xmsg_parser_class_not_found";
    private final static String RESKEY_MSG_SUCCESS_DOWNLOAD_XML = "xmsg_success_load_xml";
    private final static String RESKEY_MSG_XMLTOOLKIT_FORBIDDEN = "xmsg_xmltoolkit_forbidden";
    private final static String RESKEY_MSG_LOAD_JAR_RUNTIMEEXCEPTION = "xmsg_load_jar_runtimeexc";
    private final static String RESKEY_MSG_JAR_NOT_SIGNED = "xmsg_jar_not_signed";



    /**
     * Own reference to the Res bundle, whose keys this class shares with the other handlers.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");


    /** 
     * @see DefaultHttpHandler#checkResponseContent(InputStream)
     */
    public void checkResponseContent(InputStream in) throws IOException
    {
        // The loop runs until all three flags are set or getNextEntry returns null at the end of
        // the jar.
        boolean saxparserFound = false;
        boolean rsafound = false;
        boolean sffound = false;
        ZipInputStream zip = new ZipInputStream(in);
        try
        {
            ZipEntry entry;
            while (!saxparserFound || !rsafound || !sffound)
            {
                entry = zip.getNextEntry();
                if (entry == null)
                {
                    break;
                }
                // Else-if chaining means one entry sets at most one flag; names are lowercased
                // with the English locale so the meta-inf match does not vary with the default
                // locale.
                if (PARSER_CLASS_NAME.equals(entry.getName()))
                {
                    saxparserFound = true;
                }
                else if (
                    entry
                        .getName()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(
                        "meta-inf")
                        && entry
                            .getName()
                            .toLowerCase(Locale.ENGLISH)
                            .endsWith(
                            ".rsa"))
                {
                    rsafound = true;
                }
                else if (
                    entry
                        .getName()
                        .toLowerCase(Locale.ENGLISH)
                        .startsWith(
                        "meta-inf")
                        && entry
                            .getName()
                            .toLowerCase(Locale.ENGLISH)
                            .endsWith(
                            ".sf"))
                {
                    sffound = true;
                }

            }
        }
        catch (IOException e)
        {
            // A ZIP read error is reported with the URL in both texts.
            String msg = res.getString(RESKEY_MSG_ERROR_READING_ZIP);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Error reading from ZIP stream in Jar " + url.toExternalForm(), msg, e);
        }
        // The parser class and the signature are tested separately, each with its own message.
        if (!saxparserFound)
        {
            String msg = res.getString(RESKEY_MSG_PARSERCLASS_NOT_FOUND);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Jar file " + url.toExternalForm() + " does not contain SAXParser class", msg);
        }
        // A jar with only one of the two signature files counts as unsigned.
        if (!rsafound || !sffound)
        {
            String msg = res.getString(RESKEY_MSG_JAR_NOT_SIGNED);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Jar file " + url.toExternalForm() + " is complete, but it is not signed", msg);
        }

    }

    /** 
     * @see DefaultHttpHandler#getSuccessMessage()
     */
    public String getSuccessMessage()
    {
        // Holds only the URL, since no version is read from this jar.
        return "Successfully loaded SAP XML Toolkit Jar from " + url.toExternalForm();
    }

    /** 
     * @see DefaultHttpHandler#getLocalizedSuccessMessage()
     */
    public String getLocalizedSuccessMessage()
    {
        String msg = res.getString(RESKEY_MSG_SUCCESS_DOWNLOAD_XML);
        // The localized pattern takes the URL as argument 0.
        msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
        return msg;
    }

    /** 
     * @see DownloadJarHandler#getAdditionalErrorMessage(int)
     */
    protected String[] getAdditionalErrorMessage(int responseCode)
    {
        String msg;
        switch (responseCode)
        {
            // Only 403 gets a toolkit-specific text; other codes go to the jar-level texts, which
            // always return two elements.
            case HttpURLConnection.HTTP_FORBIDDEN :
                msg = res.getString(RESKEY_MSG_XMLTOOLKIT_FORBIDDEN);
                msg = MessageFormat.format(
                    msg,
                    new String[]{url.toExternalForm() });
                return new String[]{
                    "You do not have access to the SAP XML Toolkit Jar "
                        + url.toExternalForm(),
                    msg };
        }
        return super.getAdditionalErrorMessage(responseCode);
    }

    /** 
     * @see DefaultHttpHandler#getRuntimeExceptionMessage()
     */
    public String getRuntimeExceptionMessage()
    {
        // The parent's hint for https URLs, if any, comes first, then the load message on a new
        // line; url must be set.
        String s = super.getRuntimeExceptionMessage();
        String msg = "A RuntimeException occured while loading " + url.toExternalForm();
        if (s == null)
        {
            return msg;
        }
        return s + "\n" + msg;
    }

    /** 
     * @see DefaultHttpHandler#getLocalizedRuntimeExceptionMessage()
     */
    public String getLocalizedRuntimeExceptionMessage()
    {
        // Same joining as above, with the localized texts.
        String s = super.getLocalizedRuntimeExceptionMessage();
        String msg = MessageFormat.format(
            res.getString(RESKEY_MSG_LOAD_JAR_RUNTIMEEXCEPTION),
            new String[]{url.toExternalForm() });
        if (s == null)
        {
            return msg;
        }
        return s + "\n" + msg;
    }


}
