package de.prinonor.powerfolder.util.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import de.prinonor.powerfolder.Controller;

/**
 * The logging of the program (java.util.logging): the log file and the debug directory in the
 * program's files, and a buffer of the latest records for the web pages.
 */
public final class LoggingManager {

    private static final int BUFFER_SIZE = 10000;
    private static final BufferedHandler BUFFERED_HANDLER = new BufferedHandler();
    private static volatile String loggingFileName;
    private static FileHandler fileHandler;

    private LoggingManager() {
    }

    /**
     * @return the directory for debug output (created if needed).
     */
    public static Path getDebugDir() {
        Path dir = Controller.getMiscFilesLocation().resolve("debug");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            Logger.getLogger(LoggingManager.class.getName()).warning("Unable to create " + dir + ": " + e);
        }
        return dir;
    }

    /**
     * Writes the records of the level and above to the file in the logs directory.
     */
    public static synchronized void setFileLogging(Level level, String fileName) throws IOException {
        Logger root = Logger.getLogger("");
        if (fileHandler != null) {
            root.removeHandler(fileHandler);
            fileHandler.close();
        }
        Path dir = Controller.getMiscFilesLocation().resolve("logs");
        Files.createDirectories(dir);
        Path file = dir.resolve(fileName);
        fileHandler = new FileHandler(file.toString(), true);
        fileHandler.setFormatter(new SimpleFormatter());
        fileHandler.setLevel(level);
        root.addHandler(fileHandler);
        loggingFileName = file.toString();
    }

    /**
     * @return the path of the log file, or null if the program does not log to a file.
     */
    public static String getLoggingFileName() {
        return loggingFileName;
    }

    /**
     * Keeps the latest records of the level and above in the buffer.
     */
    public static synchronized void setBufferedLogging(Level level) {
        Logger root = Logger.getLogger("");
        BUFFERED_HANDLER.setLevel(level);
        root.removeHandler(BUFFERED_HANDLER);
        root.addHandler(BUFFERED_HANDLER);
        if (root.getLevel() == null || root.getLevel().intValue() > level.intValue()) {
            root.setLevel(level);
        }
    }

    public static BufferedHandler getBufferedHandler() {
        return BUFFERED_HANDLER;
    }

    public static void clearBuffer() {
        BUFFERED_HANDLER.clear();
    }

    /**
     * Keeps the latest log records.
     */
    public static class BufferedHandler extends Handler {

        private final LinkedList<LogRecord> records = new LinkedList<>();

        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            records.add(record);
            if (records.size() > BUFFER_SIZE) {
                records.removeFirst();
            }
        }

        /**
         * @return the buffered records, oldest first.
         */
        public synchronized List<LogRecord> getLogRecords() {
            return new ArrayList<>(records);
        }

        synchronized void clear() {
            records.clear();
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            clear();
        }
    }
}
