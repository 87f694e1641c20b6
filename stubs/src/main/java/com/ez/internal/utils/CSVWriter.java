/* Stand-in for the host workbench's CSV writer: one line per write, the cells joined by commas. */
package com.ez.internal.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVWriter {
    private static final Logger L = LoggerFactory.getLogger(CSVWriter.class);

    private final PrintWriter out;
    private boolean exportOK = true;

    private CSVWriter(PrintWriter out) {
        this.out = out;
    }

    /** Opens the file for writing; null when it cannot be opened. */
    public static CSVWriter open(File file) {
        try {
            return new CSVWriter(new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            L.error("cannot open " + file, e);
            return null;
        }
    }

    public void write(String[] cells) {
        out.print(String.join(",", cells));
        out.print(System.lineSeparator());
        exportOK &= !out.checkError();
    }

    public void close() {
        out.close();
        exportOK &= !out.checkError();
    }

    public boolean isExportOK() {
        return exportOK;
    }
}
