/*
 * Exercises the lang helpers with fixtures built at run time: tests copy compiled class files read
 * from the running class path, or small text resources, into zips and folders under a temporary
 * folder. Loaders are then built over those fixtures with a parent that cannot see the project's
 * classes. The class a loader returns is then checked for the loader that defined it, which shows
 * which one did the work. The byte order test needs no files, and the gate tests start real
 * threads, poll the gate's waiting counters and join with a five second limit.
 */
package com.zalmefen.lib.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalmefen.boot.CoreClassLoader;
import com.zalmefen.boot.FrameClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The lang helpers as a caller uses them: classes and resources from a class path of zips and
 * folders, number/byte conversion in both byte orders, the single-writer/multi-reader gate, and
 * the class name filter the boot loaders ask before delegating.
 */
public class LangHelpersTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the fixture files
     * of one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Finds nothing but the platform's classes, so the helpers' own loaders must do the work. */
    private static final ClassLoader EMPTY = new ClassLoader(null) { };

    /**
     * Closing the stream before returning writes the zip's central directory; a loader reading the
     * file earlier would find no entries.
     */
    private File zipWith(String entry, byte[] data) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
            out.closeEntry();
        }
        return zip;
    }

    /**
     * The class file is looked up next to the class under its simple name, which only matches the
     * file of a top-level class.
     */
    private static byte[] classBytes(Class c) throws Exception {
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void dynamicClassLoaderReadsZipsAndFolders() throws Exception {
        File zip = zipWith("com/zalmefen/lib/lang/ConvertTools.class", classBytes(ConvertTools.class));
        File folder = tmp.newFolder();
        Files.write(new File(folder, "settings.txt").toPath(), "x=1".getBytes(StandardCharsets.UTF_8));

        // The first path entry does not exist; building the loader must not fail on it, and later
        // lookups fall through to the zip.
        DynamicClassLoader loader = new DynamicClassLoader(tmp.getRoot() + "/missing.jar" + File.pathSeparator + zip, EMPTY);
        loader.addClasspath(folder.getPath());
        Class c = loader.loadClass("com.zalmefen.lib.lang.ConvertTools");
        // The parent finds only platform classes, so the class must have been defined by this
        // loader from the zip.
        assertSame(loader, c.getClassLoader());
        // A second request must hand back the same Class object rather than define the bytes
        // again.
        assertSame(c, loader.loadClass("com.zalmefen.lib.lang.ConvertTools"));
        assertEquals("x=1", new String(loader.getResourceAsStream("settings.txt").readAllBytes(), StandardCharsets.UTF_8));
        // An unknown resource gives null rather than an exception.
        assertEquals(null, loader.getResourceAsStream("absent.txt"));
        try {
            loader.loadClass("com.zalmefen.lib.lang.SWMRG");
            throw new AssertionError("loaded a class that is not on its class path");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void convertToolsKeepsTheByteOrder() {
        ConvertTools big = new ConvertTools(false);
        ConvertTools little = new ConvertTools(true);
        // In big-endian order the most significant byte comes first, so 0x12345678 becomes 12 34
        // 56 78, and little-endian reverses it.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, big.intToArr(0x12345678));
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, little.intToArr(0x12345678));
        assertEquals(-2L, little.arrToLong(little.longToArr(-2L)));
        // Little-endian reads the first byte as the low one: {0x12, 0x34} gives 0x3412.
        assertEquals((short) 0x3412, little.arrToShort(new byte[] { 0x12, 0x34 }));
        byte[] arr = new byte[6];
        // Writes 0xff, 0xff at indexes 4 and 5; the other bytes stay zero.
        big.shortToArr((short) -1, arr, 4);
        // Reading four bytes from index 2 sees 00 00 ff ff, which is 0x0000ffff, so both offsets
        // are honoured.
        assertEquals(0x0000ffff, big.arrToInt(arr, 2));
    }

    @Test
    public void swmrgLetsOneWriterInAfterTheReaders() throws Exception {
        final SWMRG gate = new SWMRG();
        gate.startRead();
        gate.startRead();
        final boolean[] wrote = new boolean[1];
        Thread writer = new Thread() {
            public void run() {
                gate.startWrite();
                wrote[0] = true;
                gate.endWrite();
            }
        };
        writer.start();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the writer is counted as waiting, so the next asserts
        // do not race its start.
        while (gate.getWaitingWriters() == 0 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(1, gate.getWaitingWriters());
        assertFalse(wrote[0]);
        // Only after the second endRead does the writer get in; one release leaves a reader
        // active.
        gate.endRead();
        gate.endRead();
        writer.join(5000);
        assertTrue(wrote[0]);
        // After endWrite no writer is counted as active.
        assertEquals(0, gate.getActiveWriters());
    }

    /** A reader or writer waiting at the gate is cancelled by an interrupt and no longer counts. */
    @Test
    public void swmrgWaitersEndOnInterrupt() throws Exception {
        SWMRG gate = new SWMRG();
        gate.startRead();
        // A writer that waits because a read is held.
        interruptWaiter(gate, false);
        gate.endRead();
        gate.startWrite();
        // A reader that waits because a write is held.
        interruptWaiter(gate, true);
        gate.endWrite();
    }

    private static void interruptWaiter(final SWMRG gate, final boolean read) throws Exception {
        Thread t = new Thread() {
            public void run() {
                if (read)
                    gate.startRead();
                else
                    gate.startWrite();
            }
        };
        // A daemon thread cannot keep the test JVM alive if the interrupt fails to release it.
        t.setDaemon(true);
        t.start();
        // Also stops if the thread has ended, for instance because the gate let it straight in.
        while ((read ? gate.getWaitingReaders() : gate.getWaitingWriters()) == 0 && t.isAlive())
            Thread.sleep(10);
        t.interrupt();
        t.join(5000);
        assertFalse(t.isAlive());
        assertEquals(0, read ? gate.getWaitingReaders() : gate.getWaitingWriters());
    }

    @Test
    public void bootLoadersAskOnlyLoadersWhoseFilterAccepts() throws Exception {
        File lib = tmp.newFolder("lib");
        Files.copy(zipWith("com/zalmefen/lib/lang/SWMRG.class", classBytes(SWMRG.class)).toPath(), new File(lib, "lang.jar").toPath());
        File kernel = zipWith("com/zalmefen/lib/lang/ConvertTools.class", classBytes(ConvertTools.class));

        CoreClassLoader refLoader = new CoreClassLoader(EMPTY, kernel.getPath());
        ClassNameFilter filter = refLoader;
        // The filter goes by the name: a class absent from the zip is still accepted.
        assertTrue(filter.accept("com.zalmefen.lib.lang.AnyClass"));
        assertFalse(refLoader.filterCheck("com.zalmefen.boot.Start"));

        FrameClassLoader frame = new FrameClassLoader(EMPTY, lib.getPath() + File.separator);
        CoreClassLoader core = new CoreClassLoader(frame, tmp.getRoot() + "/none.jar");
        core.addRefLoader(refLoader);
        // The lang.jar inside the frame loader's folder supplies this class.
        assertSame(frame, core.loadClass("com.zalmefen.lib.lang.SWMRG").getClassLoader());
        // The core loader's own path is missing and the frame holds no ConvertTools, so only the
        // added reference loader can supply it.
        assertSame(refLoader, core.loadClass("com.zalmefen.lib.lang.ConvertTools").getClassLoader());
        assertNotNull(frame.getResource("com/zalmefen/lib/lang/SWMRG.class"));
    }

    /** A reference loader over a class folder is asked for the classes of the folder's packages. */
    @Test
    public void bootLoaderAsksARefLoaderOverAClassFolder() throws Exception {
        File classes = tmp.newFolder("classes");
        // Class files in a folder sit under their package path.
        File pkg = new File(classes, "com/zalmefen/lib/lang");
        pkg.mkdirs();
        Files.write(new File(pkg, "ConvertTools.class").toPath(), classBytes(ConvertTools.class));

        CoreClassLoader refLoader = new CoreClassLoader(EMPTY, classes.getPath());
        CoreClassLoader core = new CoreClassLoader(EMPTY, tmp.getRoot() + "/none.jar");
        core.addRefLoader(refLoader);
        assertSame(refLoader, core.loadClass("com.zalmefen.lib.lang.ConvertTools").getClassLoader());
        assertFalse(refLoader.filterCheck("com.zalmefen.boot.Start"));
    }
}
