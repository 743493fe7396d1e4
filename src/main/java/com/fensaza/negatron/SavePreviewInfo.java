/*
 * Reads the sidecar files next to a save: a one-line ".preview" of four whitespace-separated
 * fields (format "1", CRC-32 of the save, play time in seconds, picture flag 0 or 1) and an
 * optional ".bmp". The result is used only when the save's current CRC-32 matches the stored one.
 * Any missing, oversized, malformed or out-of-range input leaves seconds at -1 and no picture.
 */
package com.fensaza.negatron;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;

final class SavePreviewInfo {
    long seconds = -1;
    File picture;

    static SavePreviewInfo read(File save) {
        SavePreviewInfo info = new SavePreviewInfo();
        File preview = new File(save.getPath() + ".preview");
        if (!save.isFile() || !preview.isFile() || preview.length() > 256) return info;
        try (BufferedReader reader = new BufferedReader(new FileReader(preview))) {
            String line = reader.readLine();
            if (line == null) return info;
            String[] fields = line.trim().split("\\s+");
            if (fields.length != 4 || !fields[0].equals("1")) return info;
            long crc = Long.parseLong(fields[1]);
            long seconds = Long.parseLong(fields[2]);
            int hasPicture = Integer.parseInt(fields[3]);
            // The CRC must fit in an unsigned 32 bits, and play time may not exceed 315,360,000
            // seconds (ten 365-day years).
            if (crc < 0 || crc > 0xFFFFFFFFL || seconds < 0
                    || seconds > 10L * 365 * 24 * 60 * 60
                    || hasPicture < 0 || hasPicture > 1) return info;
            // Reads the whole save in 8 KB chunks; a mismatch means the preview was written for
            // different save contents.
            CRC32 actual = new CRC32();
            try (InputStream in = new FileInputStream(save)) {
                byte[] data = new byte[8192];
                for (int n; (n = in.read(data)) != -1; ) actual.update(data, 0, n);
            }
            if (actual.getValue() != crc) return info;
            info.seconds = seconds;
            File bitmap = new File(save.getPath() + ".bmp");
            // The picture is attached only if the flag is 1, the file exists and it is no larger
            // than 590848 bytes.
            if (hasPicture == 1 && bitmap.isFile()
                    && bitmap.length() <= 590848L)
                info.picture = bitmap;
        } catch (IOException | NumberFormatException ignored) {
        }
        return info;
    }

    /**
     * Formats hours without a limit and pads minutes and seconds to two digits, so 3725 gives
     * "1:02:05".
     */
    static String duration(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d",
            seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
