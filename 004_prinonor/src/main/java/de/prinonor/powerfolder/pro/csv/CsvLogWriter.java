package de.prinonor.powerfolder.pro.csv;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * Appends rows to a CSV file, one column per {@link LogColumn}. A new (or empty) file starts with
 * the preamble, if any, and the header line.
 *
 * @param <T>
 *            what one row is made of
 */
public class CsvLogWriter<T> {
    private static final Logger LOG = Logger.getLogger(CsvLogWriter.class.getName());

    /**
     * One column: its header and the value it takes from a row object.
     */
    public abstract static class LogColumn<T> {
        public abstract String getHeader();

        public abstract String getValue(T object);
    }

    private final Path path;
    private final List<LogColumn<T>> columns;
    private String preamble;
    private CSVWriter writer;

    public CsvLogWriter(Path path, List<LogColumn<T>> columns) {
        this.path = path;
        this.columns = columns;
    }

    public Path getPath() {
        return path;
    }

    /**
     * @param preamble
     *            text written at the start of a new file, before the header, null for none
     */
    public void setPreamble(String preamble) {
        this.preamble = preamble;
    }

    /**
     * Appends one row per object.
     */
    public synchronized void write(Collection<? extends T> objects) throws IOException {
        CSVWriter csv = open();
        String[] row = new String[columns.size()];
        for (T object : objects) {
            for (int i = 0; i < row.length; i++) {
                row[i] = columns.get(i).getValue(object);
            }
            csv.writeNext(row);
        }
        csv.flush();
    }

    private CSVWriter open() throws IOException {
        if (writer != null) {
            return writer;
        }
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        boolean newFile = Files.notExists(path) || Files.size(path) == 0;
        Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (newFile && preamble != null) {
            out.write(preamble);
            out.write(System.lineSeparator());
        }
        writer = new CSVWriter(out);
        if (newFile) {
            String[] header = new String[columns.size()];
            for (int i = 0; i < header.length; i++) {
                header[i] = columns.get(i).getHeader();
            }
            writer.writeNext(header);
        }
        return writer;
    }

    /**
     * Closes the file; a later write opens it again.
     */
    public synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to close " + path + ". " + e, e);
        }
        writer = null;
    }
}
