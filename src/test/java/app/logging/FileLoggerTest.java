/*
 * Checks that after TelriBexClient.init and setLogFolder, Log lines are written by a background
 * writer into app_log_d.txt under the chosen folder. Lines such as one with "token=abc" are
 * dropped while the filter is on and kept once it is off. A file found oversized at start is moved
 * to app_log2_d.txt before new lines go in. linesUpTo is the only way the tests read the file: it
 * logs a marker and polls until the marker is the last line. tearDown turns the filter back on so
 * the next test starts with it enabled.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylara.utils.Log;
import com.telribex.client.api.TelriBexClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging: TelriBexClient.init installs FileLogger behind Log; setLogFolder and setLogFilter steer it. */
@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    /**
     * Log folder under the app cache, shared by both tests.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");

    @After
    public void tearDown() {
        TelriBexClient.setLogFilter(true);
    }

    private void start() {
        TelriBexClient.init(RuntimeEnvironment.getApplication(), new TelriBexClient.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        TelriBexClient.setLogFolder(dir.getPath() + "/");
    }

    /** The writer thread takes lines in order: a marker line written last means all before it are in. */
    private List<String> linesUpTo(File file, String marker) throws Exception {
        Log.error("T", marker);
        // Counted steps (30 s or more): Robolectric holds System.currentTimeMillis still here.
        for (int i = 0; i < 3000; i++) {
            // The file can go between exists and read: the writer moves a full file aside.
            try {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                // The last line ends with the marker rather than equalling it, because each
                // written line carries a prefix such as the "[Tag]" checked below.
                if (!lines.isEmpty() && lines.get(lines.size() - 1).endsWith(marker))
                    return lines;
            } catch (java.nio.file.NoSuchFileException notYet) {
            }
            // 3000 rounds of 10 ms sleep bound the wait to at least 30 s of real time.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + marker + " in " + file);
    }

    @Test
    public void linesGoToTheLogFolderAndSensitiveOnesAreDropped() throws Exception {
        start();
        Log.info("Tag", "plain line");
        Log.info("Tag", "token=abc");
        List<String> lines = linesUpTo(new File(dir, "app_log_d.txt"), "end-1");
        // The whole file content is the failure message, so a failed check shows what was written.
        assertTrue(String.join("\n", lines), lines.stream().anyMatch(l -> l.contains("[Tag]") && l.endsWith(" plain line")));
        assertTrue(lines.stream().noneMatch(l -> l.contains("token=abc")));

        // With the filter off, the same sensitive line is kept. The second marker proves the
        // writer got past it.
        TelriBexClient.setLogFilter(false);
        Log.info("Tag", "token=abc");
        lines = linesUpTo(new File(dir, "app_log_d.txt"), "end-2");
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("token=abc")));
    }

    @Test
    public void fullFileIsRotated() throws Exception {
        dir.mkdirs();
        File log = new File(dir, "app_log_d.txt");
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
            // One byte over 15 MiB: 15 × 1024 × 1024 + 1 = 15,728,641 bytes, enough for the writer
            // to treat the file as full at start.
            f.setLength(15L * 1024 * 1024 + 1);
        }
        start();
        linesUpTo(log, "after-rotation");
        // The live file now holds only fresh lines, under 4096 bytes. The renamed copy keeps the
        // full original length, so the data was moved aside rather than cut.
        assertTrue(log.length() < 4096);
        assertEquals(15L * 1024 * 1024 + 1, new File(dir, "app_log2_d.txt").length());
    }
}
