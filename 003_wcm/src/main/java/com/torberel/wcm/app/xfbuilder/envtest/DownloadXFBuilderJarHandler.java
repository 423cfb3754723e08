/*
 * Downloads the form builder client jar and checks its content as a ZIP stream: it must contain
 * the main class entry, the client settings entry and signature files under meta-inf. While the
 * settings entry is read, the version text is taken from it into clientVersion, which finish
 * stores in a global variable and the success messages include. init must run first, since it
 * picks the entry paths from the portal version input. 403 responses and runtime exceptions get
 * texts that name this jar.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Connection handler for downloading the XML Forms Builder jar file. It also extracts the Client
 * Version from the ClientSettings.xml.
 * 
 */
public class DownloadXFBuilderJarHandler extends DownloadJarHandler
{
    /**
     * Name of the user input that decides which entry paths the jar is expected to hold.
     */
    public static final String PARAM_PORTAL_VERSION = "portalVersion";
    /**
     * Global variable under which finish stores the version read from the settings entry.
     */
    public static final String GLOBAL_VAR_XFBUILDER_CLIENT_VERSION = "XFBuidlerClientVersion";

    /**
     * Entry paths compared with ZipEntry names, which use forward slashes; the old-package pair is
     * used for one portal version value.
     */
    private static final String XFBUILDER_CLASS_NAME =
        "com/torberel/wcm/app/xfbuilder/client/XFormsBuilder.class";
    private static final String XFBUILDER_CLASS_NAME_OLD_PACKAGE =
        "com/torberel/wcm/app/xfbuilder/XFormsBuilder.class";
    private static final String CLIENT_SETTINGS_NAME =
        "com/torberel/wcm/app/xfbuilder/client/config/ClientSettings.xml";
    private static final String CLIENT_SETTINGS_NAME_OLD_PACKAGE =
        "com/torberel/wcm/app/xfbuilder/xml/ClientSettings.xml";

    private final static String RESKEY_MSG_ERROR_READING_ZIP = "xmsg_error_reading_zip";
    private final static String RESKEY_MSG_MAINCLASS_NOT_FOUND = "xmsg_mainclass_not_found";
    private final static String RESKEY_MSG_CLIENTSETTINGS_NOT_FOUND =
        "xmsg_clientsettings_not_found";
    private final static String RESKEY_MSG_SUCCESS_DOWNLOAD_XFBUILDER = "xmsg_success_load_xfbuilder";
    private final static String RESKEY_MSG_UTF8_NOT_SUPPORTED = "xmsg_no_utf8_support";
    private final static String RESKEY_MSG_XFBUILDER_FORBIDDEN = "xmsg_xfbuilder_forbidden";
    private final static String RESKEY_MSG_LOAD_JAR_RUNTIMEEXCEPTION = "xmsg_load_jar_runtimeexc";
    private final static String RESKEY_MSG_JAR_NOT_SIGNED = "xmsg_jar_not_signed";


    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");


    /**
     * Set by init to one of the two path pairs above; checkResponseContent compares entry names
     * with these.
     */
    private String xfbuilderClassName;
    private String clientSettingsName;

    /**
     * Version text from the settings entry; stays null when the entry or its Version element is
     * missing.
     */
    private String clientVersion;



    /** 
     * @see DefaultHttpHandler#init(ITestEnvironment)
     */
    public void init(ITestEnvironment env)
    {
        super.init(env);
        // Exactly one input value, compared case-insensitively, picks the old package paths; any
        // other value picks the current ones. The input must not be null here.
        String version = env.getUserInput(PARAM_PORTAL_VERSION);
        if (version.equalsIgnoreCase("EP5 SP5"))
        {
            xfbuilderClassName = XFBUILDER_CLASS_NAME_OLD_PACKAGE;
            clientSettingsName = CLIENT_SETTINGS_NAME_OLD_PACKAGE;
        }
        else
        {
            xfbuilderClassName = XFBUILDER_CLASS_NAME;
            clientSettingsName = CLIENT_SETTINGS_NAME;
        }
    }

    /** 
     * @see DefaultHttpHandler#checkResponseContent(InputStream)
     */
    public void checkResponseContent(InputStream in) throws IOException
    {
        // One flag per required part; the loop below runs until all four are set or the entries
        // run out.
        boolean xfbFound = false;
        boolean clientSettingsFound = false;
        boolean rsafound = false;
        boolean sffound = false;
        ZipInputStream zip = new ZipInputStream(in);
        try
        {
            ZipEntry entry;
            // Stops as soon as everything is found, so the rest of the jar is not read.
            while (!xfbFound || !clientSettingsFound || !rsafound || !sffound)
            {
                entry = zip.getNextEntry();
                if (entry == null)
                {
                    break;
                }
                // The tests are chained with else-if, so each entry sets at most one flag.
                if (xfbuilderClassName.equals(entry.getName()))
                {
                    xfbFound = true;
                }
                else if (clientSettingsName.equals(entry.getName()))
                {
                    // getClientVersion reads the current entry to its end before the next
                    // getNextEntry call.
                    getClientVersion(zip);
                    clientSettingsFound = true;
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
                    // An entry counts as the signature block when its name, lowercased with the
                    // English locale so the default locale cannot change the match, starts with
                    // meta-inf and ends with .rsa, for example META-INF/CERT.RSA; the .sf test
                    // below works the same way.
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
            // A read error is reported with the URL in both texts.
            String msg = res.getString(RESKEY_MSG_ERROR_READING_ZIP);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Error reading from ZIP stream in Jar " + url.toExternalForm(), msg, e);
        }
        // Each missing part is tested separately, so the main class, the settings entry and the
        // signature files each have their own message.
        if (!xfbFound)
        {
            String msg = res.getString(RESKEY_MSG_MAINCLASS_NOT_FOUND);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Jar file " + url.toExternalForm() + " does not contain XML Forms Builder main class", msg);
        }
        if (!clientSettingsFound)
        {
            String msg = res.getString(RESKEY_MSG_CLIENTSETTINGS_NOT_FOUND);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Jar file " + url.toExternalForm() + " does not contain ClientSettings.xml", msg);
        }
        // Both a .rsa and a .sf entry are required; a jar with only one of them counts as
        // unsigned.
        if (!rsafound || !sffound)
        {
            String msg = res.getString(RESKEY_MSG_JAR_NOT_SIGNED);
            msg = MessageFormat.format(msg, new String[]{url.toExternalForm() });
            fail("Jar file " + url.toExternalForm() + " is complete, but it is not signed", msg);
        }
    }

    /**
     * Reads through the ZipInputStream, whose read returns -1 at the end of the current entry, so
     * only the settings file is consumed and not the rest of the jar.
     */
    private void getClientVersion(InputStream in) throws IOException
    {
        // Reset first so a failed lookup leaves null instead of a value from an earlier call.
        clientVersion = null;
        // reads the whole ClientSettings.xml entry and takes the text of the
        // Version element directly, without an XML parser
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte b[] = new byte[2048];
        int r;
        while ((r = in.read(b)) >= 0)
        {
            out.write(b, 0, r);
        }
        String str;
        try
        {
            str = new String(out.toByteArray(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            fail(
                "UTF-8 encoding is not supported",
                res.getString(RESKEY_MSG_UTF8_NOT_SUPPORTED),
                e);
            return;
        }
        // Takes the text between the end of the first Version start tag and the next closing tag.
        // For <Version>6.0</Version>, start finds the <, moves to the >, then one past it, and end
        // stops at </Version, giving 6.0; attributes on the start tag are skipped because the
        // search goes on to the next >.
        int start = str.indexOf("<Version");
        if (start >= 0)
        {
            start = str.indexOf(">", start);
            if (start >= 0)
            {
                start++;
                int end = str.indexOf("</Version", start);
                if (end >= 0)
                {
                    clientVersion = str.substring(start, end);
                }
            }
        }

    }


    /** 
     * @see DefaultHttpHandler#finish(ITestEnvironment)
     */
    public void finish(ITestEnvironment env)
    {
        // The parent merges cookies first; the version is stored even when it is null.
        super.finish(env);
        env.setGlobalVar(GLOBAL_VAR_XFBUILDER_CLIENT_VERSION, clientVersion);
    }


    /** 
     * @see DefaultHttpHandler#getSuccessMessage()
     */
    public String getSuccessMessage()
    {
        // clientVersion is concatenated as it is, so a missing version shows as null.
        return "Successfully loaded XML Forms Builder Jar from "
            + url.toExternalForm()
            + ", Version "
            + clientVersion;
    }

    /** 
     * @see DefaultHttpHandler#getLocalizedSuccessMessage()
     */
    public String getLocalizedSuccessMessage()
    {
        String msg = res.getString(RESKEY_MSG_SUCCESS_DOWNLOAD_XFBUILDER);
        // Pattern arguments: 0 is the URL, 1 is the version.
        msg = MessageFormat.format(
            msg,
            new String[]{url.toExternalForm(), clientVersion});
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
            // Only 403 gets a builder-specific text; every other code falls through to the
            // jar-level texts.
            case HttpURLConnection.HTTP_FORBIDDEN :
                msg = res.getString(RESKEY_MSG_XFBUILDER_FORBIDDEN);
                msg = MessageFormat.format(
                    msg,
                    new String[]{url.toExternalForm() });
                return new String[]{
                    "You do not have access to the XML Forms Builder Jar "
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
        // Puts the parent's https hint, when there is one, on the line before the load message;
        // url must be set.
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
