package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Assume;

/**
 * The shipped WebDAV server (apache2 with mod_dav, 007_wcm/src/main/webdav/webdav.sh) on a free
 * port of 127.0.0.1, for the tests of the WebDAV client, suites and crawler. Tests are skipped
 * where /usr/sbin/apache2 is missing.
 */
public final class WebdavServer
{
    private final File script;
    private final File dir;
    public final int port;
    private final String pid;

    public static WebdavServer start() throws Exception
    {
        Assume.assumeTrue(new File("/usr/sbin/apache2").canExecute());
        return new WebdavServer();
    }

    private WebdavServer() throws Exception
    {
        File root = new File(System.getProperty("root", System.getProperty("user.dir")));
        script = new File(root, "007_wcm/src/main/webdav/webdav.sh");
        dir = Files.createTempDirectory("wcm-dav").toFile();
        // the server's user must reach the served folder below it
        dir.setExecutable(true, false);
        dir.setReadable(true, false);
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        pid = exec("start", String.valueOf(port), dir.getPath()).trim();
    }

    public String url()
    {
        return "http://127.0.0.1:" + port;
    }

    /**
     * As webdav.sh seed (without its curl): the collection path and its parents, and on it the
     * repository property naming its parent.
     */
    public void seed(String path) throws Exception
    {
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(url());
        IRequester requester = factory.getRequester(null);
        String[] segments = path.substring(1).split("/");
        String p = "";
        for (int i = 0; i < segments.length; i++)
        {
            p = p + "/" + segments[i];
            HttpRequest request = new HttpRequest(p);
            request.setMethod("MKCOL");
            requester.perform(request);
        }
        HttpRequest request = new HttpRequest(p);
        request.setMethod("PROPPATCH");
        request.setHeader("Content-Type", "text/xml");
        request.setBody("<propertyupdate xmlns='DAV:'><set><prop><repository xmlns='http://torberel.com/xmlns/cm/webdav'><href xmlns='DAV:'>"
            + p.substring(0, p.lastIndexOf('/') + 1) + "</href></repository></prop></set></propertyupdate>");
        if (requester.perform(request).getStatus() != 207)
            throw new IllegalStateException("PROPPATCH " + p + " failed");
    }

    /**
     * As webdav.sh links: on the collection path and every collection below it, the embedded-links
     * property naming its members.
     */
    public void links(String path) throws Exception
    {
        exec("links", String.valueOf(port), path);
    }

    /**
     * Stops the server by its pid and removes its folder.
     */
    public void stop() throws Exception
    {
        Process p = new ProcessBuilder("kill", pid).start();
        p.waitFor();
        for (int i = 0; i < 50 && new ProcessBuilder("kill", "-0", pid).start().waitFor() == 0; i++)
            Thread.sleep(100);
        delete(dir);
    }

    private String exec(String... args) throws Exception
    {
        String[] cmd = new String[args.length + 1];
        cmd[0] = script.getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = read(p.getInputStream());
        if (p.waitFor() != 0)
            throw new IllegalStateException("webdav.sh " + args[0] + " failed: " + out);
        return out;
    }

    public static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;)
            bos.write(b, 0, n);
        in.close();
        return bos.toString("UTF-8");
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
