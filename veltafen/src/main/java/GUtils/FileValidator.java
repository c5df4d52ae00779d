/*
 * Checks that a firmware file's text before its first "MPFS" marker is a well-formed run of Intel
 * HEX records ending in the end-of-file record. The file is read as ISO-8859-1 so each byte maps
 * to one character. A read error, a missing marker or a bad record gives false.
 */
package GUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Checks a firmware file: Intel HEX records, then the "MPFS" image.
 */
public class FileValidator {

    private final String fileName;

    public FileValidator(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Whether the part before the "MPFS" marker is valid Intel HEX ending with its end-of-file record.
     */
    public boolean isValidHexFile() {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return false;
        }
        int end = text.indexOf("MPFS");
        if (end < 0) {
            return false;
        }
        boolean eof = false;
        // Trimming drops the \r of CRLF line endings, and blank lines are skipped.
        for (String line : text.substring(0, end).split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // A record is the colon plus the count, address, type and checksum fields (11 chars),
            // plus two chars per data byte. The regex guarantees that substring(1, 3) exists, and
            // a short line fails here before substring(7, 9) runs. Any record after the
            // end-of-file record also fails.
            if (eof || !line.matches(":([0-9A-Fa-f]{2})+")
                    || line.length() != 11 + 2 * Integer.parseInt(line.substring(1, 3), 16)) {
                return false;
            }
            int sum = 0;
            for (int i = 1; i < line.length(); i += 2) {
                sum += Integer.parseInt(line.substring(i, i + 2), 16);
            }
            int type = Integer.parseInt(line.substring(7, 9), 16);
            // The bytes after the colon, checksum included, must sum to 0 mod 256: ":00000001FF"
            // gives 0x100. Types above 5 are rejected.
            if ((sum & 0xFF) != 0 || type > 5) {
                return false;
            }
            eof = type == 1;
        }
        // False unless the last record read is type 1.
        return eof;
    }
}
