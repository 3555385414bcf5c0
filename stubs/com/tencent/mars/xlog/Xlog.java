/*
 * Stand-in for Tencent Mars xlog (native library, no jar on the JVM): keeps log lines in a memory
 * buffer and writes them to the file named by the system property "xlog.file" (or the temp folder)
 * on flush. Console output follows setConsoleLogOpen.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class Xlog {
    private static final List<String> sBuffer = new ArrayList<>();
    private static volatile boolean sConsoleOpen;

    private Xlog() {
    }

    public static void setConsoleLogOpen(boolean open) {
        sConsoleOpen = open;
    }

    public static boolean isConsoleLogOpen() {
        return sConsoleOpen;
    }

    public static void log(int level, String tag, String msg) {
        String line = level + "/" + tag + ": " + msg;
        synchronized (sBuffer) {
            sBuffer.add(line);
        }
        if (sConsoleOpen) {
            System.out.println(line);
        }
    }

    /** Writes the buffered lines out and empties the buffer. */
    public static void appenderFlush(boolean isSync) {
        List<String> lines;
        synchronized (sBuffer) {
            lines = new ArrayList<>(sBuffer);
            sBuffer.clear();
        }
        File file = new File(System.getProperty("xlog.file",
                new File(System.getProperty("java.io.tmpdir"), "xlog.log").getPath()));
        try (Writer writer = new FileWriter(file, true)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
