/*
 * Starts the boot launcher in its own JVM and checks its console output, exit code and log
 * handling; it also calls VMChecker and PipedSystemInputStream directly. The first test builds a
 * launch folder in a temporary directory: copied VM-support settings, a log settings file, an old
 * log that should be pruned, a kernel jar compiled from source, and a boot class folder holding
 * three packages of launcher classes. It feeds "restart" and "shutdown" on standard input. The
 * second launch test has no lib folder and expects an error. Each console test runs the piped
 * stream's pump on one daemon thread and reads from the stream on another.
 */
package com.zalmefen.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The boot launcher started as its README says, in a folder with lib/ and managers/: the boot
 * classes on the class path, the kernel stand-in only in managers/zalmefen-kernel.jar.
 */
public class BootLauncherTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsAndRestartsTheKernel() throws Exception {
        File dir = tmp.getRoot();
        // The source tree root that holds the settings file and Framework's source; it defaults to
        // the working directory.
        File root = new File(System.getProperty("root", System.getProperty("user.dir")));
        new File(dir, "lib").mkdirs();
        File managers = new File(dir, "managers");
        managers.mkdirs();
        Files.copy(new File(root, "012_zalmefen/src/main/dist/managers/vm_support.properties").toPath(),
            new File(managers, "vm_support.properties").toPath());
        // With DaysToKeepLogs=2, a log three days old must be deleted. LogDir is relative to the
        // launch folder, which the child process uses as its working directory.
        Files.write(new File(managers, "console_logs.properties").toPath(),
            "LogDir=./log\nLogConsoleStreams=YES\nDaysToKeepLogs=2\n".getBytes(StandardCharsets.ISO_8859_1));
        File old = new File(dir, "log/old_output.log");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Three days back is 3 × 86,400,000 ms = 259,200,000 ms.
        old.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);

        // the kernel jar, built from the stand-in's source
        File kernelClasses = tmp.newFolder("kernel");
        // The compiler returns 0 on success. This needs a JDK, since getSystemJavaCompiler returns
        // null when no compiler is present.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", kernelClasses.getPath(),
            new File(root, "stubs/src/main/java/com/zalmefen/core/Framework.java").getPath()));
        jar(kernelClasses, new File(managers, "zalmefen-kernel.jar"));

        // the boot class path: the launcher's own classes only
        File classes = new File(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Only the three packages below go on the class path, so Framework can be loaded only from
        // the jar in managers.
        File boot = tmp.newFolder("boot");
        for (String pkg : new String[] { "com/zalmefen/boot", "com/zalmefen/lib/lang", "com/zalmefen/util/oshandler" })
            copy(new File(classes, pkg), new File(boot, pkg));

        // The test expects 3 as the exit value. The working directory is dir, so "./lib/" and
        // "./managers/..." resolve inside the temporary folder.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dexit.code=3", "-cp", boot.getPath(), "com.zalmefen.boot.Start", "jars=./lib/",
            "kernel=./managers/zalmefen-kernel.jar").directory(dir).redirectErrorStream(true).start();
        // All console input is written, and standard input closed, before waiting. The launcher
        // reads "restart" and then "shutdown".
        p.getOutputStream().write("restart\nshutdown\n".getBytes(StandardCharsets.ISO_8859_1));
        p.getOutputStream().close();
        // waitFor returns false if the process is still running after 30 s.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // The console output is the assertion message, so a failure shows what the launcher
        // printed.
        assertEquals(out, 3, p.exitValue());
        // The lines must appear as one unbroken block: a start, a stop for restart, a second start
        // marked "(rebooted)", then the shutdown.
        assertTrue(out, out.indexOf("Framework started by Core ClassLoader [./managers/zalmefen-kernel.jar], frame loader Frame ClassLoader []\n"
            + "Framework stopped for restart\nSystem down. Rebooting\n"
            + "Framework started by Core ClassLoader [./managers/zalmefen-kernel.jar], frame loader Frame ClassLoader [] (rebooted)\n"
            + "Framework shut down\n") >= 0);

        // Pruned because it is older than DaysToKeepLogs.
        assertFalse(old.exists());
        // LogConsoleStreams=YES: exactly one new *_output.log must exist, holding the console
        // output up to the shutdown line.
        File[] logs = new File(dir, "log").listFiles((d, name) -> name.endsWith("_output.log"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.ISO_8859_1).indexOf("Framework shut down") >= 0);
    }

    @Test
    public void endsOnAMissingJarsFolder() throws Exception {
        // Uses the whole classes folder; the temporary root has no lib folder, so the start must
        // fail.
        File classes = new File(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File log = tmp.newFile("out.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classes.getPath(), "com.zalmefen.boot.Start", "jars=./lib/",
            "kernel=./managers/zalmefen-kernel.jar").directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
        // Closing standard input keeps the launcher from waiting on the console.
        p.getOutputStream().close();
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        // Kills the child even after a normal end. "ended" is asserted only after the output is
        // read, so a hang still shows the output.
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(out, ended);
        assertTrue(out, out.indexOf("Error - ID000006:Directory with frame jar is wrong") >= 0);
    }

    @Test
    public void refusesTheListedVMs() throws Exception {
        Properties vm = System.getProperties();
        // A line that matches this JVM. Each digit of the version becomes the "?" wildcard, so
        // "17.0.2" gives "??.?.?", and the last field is "*".
        String current = vm.getProperty("os.name") + "; " + vm.getProperty("java.vm.vendor") + "; "
            + vm.getProperty("java.vm.version").replaceAll("[0-9]", "?") + "; *";
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        // Only a comment and a Windows 1.3 pattern are listed, so the running JVM counts as
        // supported. The output stream discards what VMChecker prints.
        assertEquals(VMChecker.STATUS_SUPPORTED, VMChecker.getCurrentState(
            new ByteArrayInputStream("# none\nWindows*; *; 1.3*; *\n".getBytes(StandardCharsets.ISO_8859_1)), false, out));
        // Adding the line for the current JVM turns the answer into not supported.
        assertEquals(VMChecker.STATUS_NOT_SUPPORTED, VMChecker.getCurrentState(
            new ByteArrayInputStream(("Windows*; *; 1.3*; *\n" + current + "\n").getBytes(StandardCharsets.ISO_8859_1)), false, out));
    }

    /** Console input of many buffers' length reaches a reader that takes it byte by byte. */
    @Test
    public void consoleInputLongerThanTheBufferIsReadWhole() throws Exception {
        // One million bytes, far more than one buffer's worth, all 'x'.
        byte[] data = new byte[1000000];
        Arrays.fill(data, (byte) 'x');
        final PipedSystemInputStream in = new PipedSystemInputStream(new ByteArrayInputStream(data));
        final int[] read = new int[1];
        Thread reader = new Thread() {
            public void run() {
                try {
                    // Stops when the count is reached, or on any other value, including -1 at the
                    // end.
                    while (read[0] < 1000000 && in.read() == 'x') {
                        // Yields every 16 bytes so that the pump and the reader interleave.
                        if (++read[0] % 16 == 0)
                            Thread.yield();
                    }
                } catch (IOException e) {
                }
            }
        };
        start(new Thread(in));
        // If reading stalls, the join times out after 20 s and the count assertion fails, instead
        // of the test hanging.
        start(reader).join(20000);
        assertEquals(1000000, read[0]);
    }

    /** A read error of the console reaches the reader that waits for input. */
    @Test
    public void consoleReadErrorReachesTheWaitingReader() throws Exception {
        // Single-element holders let the anonymous classes share the stream, which is created
        // after the reader, and the result.
        final PipedSystemInputStream[] in = new PipedSystemInputStream[1];
        final Object[] result = new Object[1];
        final Thread reader = new Thread() {
            public void run() {
                try {
                    result[0] = in[0].read();
                } catch (IOException e) {
                    result[0] = e;
                }
            }
        };
        in[0] = new PipedSystemInputStream(new InputStream() {
            public int read() throws IOException {
                try {
                    // Waits up to 500 × 10 ms = 5 s for the reader to block in WAITING before
                    // throwing, so the error arrives while a read is pending.
                    for (int i = 0; i < 500 && reader.getState() != Thread.State.WAITING; i++)
                        Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                throw new IOException("console closed");
            }
        });
        // The reader starts before the pump, so it is already waiting when the error is thrown.
        start(reader);
        start(new Thread(in[0]));
        reader.join(10000);
        // result holds either the byte read or the exception; its text becomes the failure
        // message.
        assertTrue(String.valueOf(result[0]), result[0] instanceof IOException);
    }

    /** The end of the console input is reported to every read that comes after the last byte. */
    @Test(timeout = 10000)
    public void consoleEndOfInputIsReported() throws Exception {
        PipedSystemInputStream in = new PipedSystemInputStream(new ByteArrayInputStream(new byte[] { 'x' }));
        start(new Thread(in));
        assertEquals('x', in.read());
        // After the only byte, a bulk read reports -1, and so does a following single read.
        assertEquals(-1, in.read(new byte[8], 0, 8));
        assertEquals(-1, in.read());
    }

    private static Thread start(Thread t) {
        // Daemon threads, so a stuck reader or pump cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void jar(File dir, File jar) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(dir.toPath())) {
            // The cast turns the stream's iterator into an Iterable so that for-each can walk it.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to dir and use '/' as the separator, as jar entries
                // need on every platform.
                out.putNextEntry(new ZipEntry(dir.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // Copies only the plain files of the folder, not subfolders; Files.copy fails if a target
        // file already exists.
        for (File f : from.listFiles()) {
            if (f.isFile())
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }
}
