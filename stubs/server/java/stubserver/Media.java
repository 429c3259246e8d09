// Backend stand-in for the app's web services (stubs/server): the bytes it serves as pictures and
// podcast audio. Pictures are plain one-colour placeholders; audio is silent MP3 of the episode's
// length.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

final class Media {

    private Media() {
    }

    /** A 320x180 PNG of one colour, the colour taken from the name so pictures tell apart. */
    static byte[] png(String name) {
        int w = 320;
        int h = 180;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono: 104 bytes and 1152 samples a frame. */
    private static final int FRAME_BYTES = 104;

    private static int frames(int seconds) {
        return (int) Math.ceil(seconds * 44100.0 / 1152);
    }

    static int mp3Length(int seconds) {
        return frames(seconds) * FRAME_BYTES;
    }

    /** Silent frames: a header each, then zeros (no side information, so no sound). */
    static byte[] mp3(int seconds) {
        byte[] out = new byte[mp3Length(seconds)];
        for (int i = 0; i < out.length; i += FRAME_BYTES) {
            out[i] = (byte) 0xFF;
            out[i + 1] = (byte) 0xFB;
            out[i + 2] = (byte) 0x10;
            out[i + 3] = (byte) 0xC4;
        }
        return out;
    }

    static String contentType(byte[] bytes) {
        if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P') return "image/png";
        if (bytes.length > 3 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) return "image/jpeg";
        return "application/octet-stream";
    }

    static String extension(byte[] bytes) {
        return contentType(bytes).equals("image/png") ? "png" : "jpg";
    }
}
