/*
 * Stand-in for the app's content servers, for tests and local runs: generated media.
 * Solid-colour PNGs (colour from the file id), a WAV tone, silent MP3 frames, a header-only MP4,
 * and ZIP packs, all built from the data set's records; nothing is read from disk.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Media {

    /** Largest side of a generated image, so a request can't ask for a huge one. */
    public static final int MAX_SIDE = 1080;

    /** 2026-01-01T00:00:00Z, the time of every ZIP entry. */
    static final long ZIP_TIME = 1767225600000L;

    /** A colour for a file id and a variant (preview index, page number), the same on every call. */
    public static Color colour(int id, int variant) {
        float hue = ((id * 47 + variant * 13) % 360) / 360f;
        float brightness = 0.55f + 0.1f * (variant % 4);
        return Color.getHSBColor(hue, 0.6f, brightness);
    }

    /** A solid-colour PNG of w x h pixels. */
    public static byte[] png(int w, int h, Color colour) {
        w = Math.max(1, Math.min(MAX_SIDE, w));
        h = Math.max(1, Math.min(MAX_SIDE, h));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = colour.getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Parses a size "WxH" as the app sends it (ths, ics, pvs); a 0 side follows the other with
     * the given aspect (height / width). Falls back to the default when absent or malformed.
     */
    public static int[] size(String spec, int defW, int defH, double aspect) {
        int w = defW;
        int h = defH;
        if (spec != null) {
            String[] parts = spec.toLowerCase().split("x");
            try {
                if (parts.length == 2) {
                    w = Integer.parseInt(parts[0].trim());
                    h = Integer.parseInt(parts[1].trim());
                }
            } catch (NumberFormatException e) {
                w = defW;
                h = defH;
            }
        }
        if (w <= 0 && h <= 0) {
            w = defW;
            h = defH;
        } else if (h <= 0) {
            h = (int) Math.round(w * aspect);
        } else if (w <= 0) {
            w = (int) Math.round(h / aspect);
        }
        return new int[]{Math.min(MAX_SIDE, w), Math.min(MAX_SIDE, h)};
    }

    /** A mono 8 kHz 16-bit WAV: a tone whose pitch comes from the file id, fading out. */
    public static byte[] wav(int id, int seconds) {
        int rate = 8000;
        int samples = rate * Math.max(1, seconds);
        double freq = 330 + (id * 37) % 550;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = 1.0 - (double) i / samples;
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * fade));
        }
        return b.array();
    }

    /**
     * Silent MPEG-1 Layer III audio: 128 kbit/s, 44.1 kHz frames (417 bytes each, about 38 a
     * second) whose side information and main data are all zero.
     */
    public static byte[] mp3(int seconds) {
        int frames = 38 * Math.max(1, seconds);
        byte[] out = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            int o = i * 417;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** An MP4 (ISO base media) file with only its ftyp box and an empty media box: no tracks. */
    public static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
        b.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII)).put("mp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    /** A ZIP holding the given entries (name, bytes, name, bytes, ...). */
    public static byte[] zip(Object... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i + 1 < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                // A fixed time, so the same record always gives the same bytes.
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
