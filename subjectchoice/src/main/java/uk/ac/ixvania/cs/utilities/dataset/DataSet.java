package uk.ac.ixvania.cs.utilities.dataset;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a comma separated file with no header and no quoting, read whole from the reader,
 * which is then closed. Blank lines are skipped; each record is a mutable list.
 */
public class DataSet {

    private final List<List<String>> records = new ArrayList<>();

    public DataSet(Reader reader) {
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while( (line = lines.readLine()) != null ) {
                if( !line.trim().isEmpty() ) {
                    records.add(new ArrayList<>(Arrays.asList(line.split(",", -1))));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<List<String>> getRecords() {
        return records;
    }
}
