/*
 * Stand-in for the app's own web server (not the real service): images. Crest pictures and banner
 * pictures are drawn at start from the data set (one plain shape, a colour per crest genre) with
 * java.awt + ImageIO; uploaded pictures are kept in memory and served back as they came.
 */
package standin.server;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

final class Images {

    /** One colour per crest genre, in the order of Store.KAMON_GENRES. */
    private static final Color[] GENRE_COLORS = {
            new Color(0x2e7d32), // plants
            new Color(0x6d4c41), // animals
            new Color(0x1565c0), // nature
            new Color(0x616161), // buildings
            new Color(0xe65100), // item
            new Color(0x212121), // character
            new Color(0x6a1b9a)  // pattern
    };

    private Images() {
    }

    /** Draws the crest pictures of the data set: /images/kamon/{kamonId}.png. */
    static void seed(Store s) {
        for (Store.Kamon k : s.kamons) {
            s.images.put("/images/kamon/" + k.id + ".png", png(crest(k), "png"));
        }
    }

    private static BufferedImage crest(Store.Kamon k) {
        Color color = GENRE_COLORS[6];
        for (int i = 0; i < 7; i++) {
            if (k.genres[i]) {
                color = GENRE_COLORS[i];
                break;
            }
        }
        return shape(color, k.id, true);
    }

    /** A plain picture: white square, a ring, and one solid shape chosen by the number. */
    private static BufferedImage shape(Color color, int number, boolean alpha) {
        int size = 120;
        BufferedImage img = new BufferedImage(size, size, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(color);
        g.setStroke(new BasicStroke(8));
        g.drawOval(8, 8, size - 16, size - 16);
        int c = size / 2;
        int r = 32;
        switch (number % 4) {
            case 0:
                g.fillOval(c - r, c - r, 2 * r, 2 * r);
                break;
            case 1:
                g.fillPolygon(new Polygon(new int[]{c, c + r, c, c - r}, new int[]{c - r, c, c + r, c}, 4));
                break;
            case 2:
                g.fillRect(c - r + 6, c - r + 6, 2 * r - 12, 2 * r - 12);
                break;
            default:
                g.fillPolygon(new Polygon(new int[]{c, c + r, c - r}, new int[]{c - r, c + r - 8, c + r - 8}, 3));
        }
        g.dispose();
        return img;
    }

    /** A crest picture as JPEG, for seeded crest stories that come with a picture. */
    static byte[] jpegCrest(String hexColor, int number) {
        return png(shape(Color.decode(hexColor), number, false), "jpg");
    }

    /** A banner picture: a coloured strip with a lighter band (no text: the label lives in the data). */
    static byte[] banner(String hexColor, int number) {
        BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.decode(hexColor);
        g.setColor(c);
        g.fillRect(0, 0, 320, 50);
        g.setColor(c.brighter());
        g.fillRect(0, 18 + (number % 3) * 4, 320, 10);
        g.dispose();
        return png(img, "png");
    }

    static byte[] png(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) {
                throw new IOException("no ImageIO writer for " + format);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content type of a picture from its first bytes (uploads come as JPEG or PNG). */
    static String contentType(byte[] data, String name) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    /** True when the bytes look like a picture the app can send (JPEG or PNG). */
    static boolean isPicture(byte[] data) {
        String t = contentType(data, "");
        return data.length > 3 && (t.equals("image/png") || ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8));
    }
}
