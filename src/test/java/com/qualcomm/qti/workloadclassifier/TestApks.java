/*
 * Builds a real APK for a test from a manifest wrapping the given body plus zero-filled raw files
 * packed by the aapt tool, and reads back the perf hints logged during the test. build works under
 * dir/pkg and runs aapt with the raw folder as the archive root, so an entry such as
 * lib/arm64-v8a/libunity.so keeps that path inside the APK.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Makes real APK files with aapt: a manifest plus raw entries, each "path" (1 KiB) or "path:bytes". */
final class TestApks {
    /**
     * Passed to aapt with -I so that android: attributes in the manifest resolve; the host needs
     * this file and aapt on the PATH.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    static File build(File dir, String pkg, String manifestBody, String... entries) throws Exception {
        File work = new File(dir, pkg);
        File raw = new File(work, "raw");
        raw.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\">" + manifestBody + "</manifest>");
        for (String entry : entries) {
            String[] parts = entry.split(":");
            File file = new File(raw, parts[0]);
            file.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // setLength on a new file fills it with zeros up to the size, which is 1024 bytes
                // when the entry names none.
                out.setLength(parts.length > 1 ? Long.parseLong(parts[1]) : 1024);
            }
        }
        File apk = new File(dir, pkg + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
                "-F", apk.getPath(), raw.getPath()).inheritIO().start();
        // A non-zero aapt exit code fails the test.
        assertEquals("aapt", 0, aapt.waitFor());
        return apk;
    }

    /** An application with the given attributes, one activity and any more elements inside it. */
    static String app(String attrs, String activity, String... more) {
        return "<application android:label=\"T\" " + attrs + "><activity android:name=\"" + activity
                + "\" android:exported=\"true\" />" + String.join("", more) + "</application>";
    }

    /** The hints the perf library was given, as it logged them. */
    static List<String> hints() {
        List<String> hints = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DeviceHost.PERF_TAG)) {
            hints.add(item.msg);
        }
        return hints;
    }
}
