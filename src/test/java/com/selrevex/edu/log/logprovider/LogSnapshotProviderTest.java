/*
 * Robolectric tests for the content provider behind the logprovider authority. Opening "/latest"
 * read-only must stream a zip of every .log file in the app's external files directory and leave
 * other files out. Each test drops files into that directory with write, then reads back through
 * the ContentResolver with readLatest. readLatest unzips into a name-to-text map, so a whole
 * archive is checked with one assertEquals. assertRefused covers the URIs and modes that must fail
 * with FileNotFoundException.
 */
package com.selrevex.edu.log.logprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSnapshotProviderTest {

    private static final String BASE = "content://com.selrevex.edu.scoala.cls4.caiet.lucru.romana.logprovider";
    private static final Uri LATEST = Uri.parse(BASE + "/latest");

    private ContentResolver resolver;
    private File logDir;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The null type gives the root of the external files directory, which is where the
        // expected logs are placed.
        logDir = context.getExternalFilesDir(null);
    }

    @Test
    public void latestIsAZipOfTheCurrentLogs() throws IOException {
        write("GENERAL_1.log", "general one");
        write("DRM_1.log", "drm one");
        // A non-.log file is written so the expected map shows it is not zipped.
        write("notes.txt", "not a log");

        Map<String, String> expected = new TreeMap<>();
        expected.put("GENERAL_1.log", "general one");
        expected.put("DRM_1.log", "drm one");
        assertEquals(expected, readLatest());
        assertEquals("application/zip", resolver.getType(LATEST));

        // A log added after a read must appear in the next read, so each open has to build the
        // archive anew.
        write("GENERAL_2.log", "general two");
        expected.put("GENERAL_2.log", "general two");
        assertEquals(expected, readLatest());
    }

    @Test
    public void concurrentOpensEachGetAWholeZip() throws Exception {
        // Eleven characters repeated 20000 times gives 220,000 bytes, so the archive is large and
        // the 40 reads on 4 threads overlap in time. The expected map comes from one read made
        // before any concurrency.
        write("GENERAL_1.log", "general one".repeat(20000));
        Map<String, String> expected = readLatest();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Map<String, String>>> reads = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                reads.add(pool.submit(this::readLatest));
            }
            for (Future<Map<String, String>> read : reads) {
                assertEquals(expected, read.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void refusesWhatItDoesNotServe() throws IOException {
        // Nothing has been written yet, so with no logs even a read is refused.
        assertRefused(LATEST, "r");

        write("GENERAL_1.log", "general one");
        assertRefused(LATEST, "w");
        // A trailing slash makes a different path that must not be taken as "/latest".
        assertRefused(Uri.parse(BASE + "/latest/"), "r");
        assertNull(resolver.getType(Uri.parse(BASE + "/other")));
    }

    private void assertRefused(Uri uri, String mode) {
        try {
            // Closing on success keeps a wrongly opened descriptor from leaking before fail
            // reports it.
            resolver.openFileDescriptor(uri, mode).close();
            fail("opened " + uri + " in mode " + mode);
        } catch (FileNotFoundException expected) {
            // refused as it should be
        } catch (IOException e) {
            // Only FileNotFoundException counts as a refusal; any other I/O error fails the test.
            throw new AssertionError(e);
        }
    }

    private void write(String name, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(logDir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, String> readLatest() throws IOException {
        // A TreeMap keeps entry names sorted, so a failing comparison prints in a stable order.
        Map<String, String> entries = new TreeMap<>();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(LATEST, "r");
             ZipInputStream zip = new ZipInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // ZipInputStream reports end of stream at each entry's end, so this copies only
                // the current entry.
                zip.transferTo(content);
                entries.put(entry.getName(), content.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
