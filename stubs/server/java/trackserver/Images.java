// Stand-in for the tracking server: plain PNG pictures drawn with java.awt (car icons, car and EIS
// photos, WMS tiles), in place of the real server's image files and map renderer.
package trackserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

final class Images {
    /** Icon colour per CarIconState: 0 inactive, 1 active, 2 selected. */
    private static final Color[] STATUS = {new Color(0x9e9e9e), new Color(0x43a047), new Color(0xfb8c00)};

    private Images() {
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Graphics2D paint(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /** A 32 px solid regular polygon of that many sides (0: a circle) in the colour of the status. */
    static byte[] icon(int sides, int status) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        Polygon p = new Polygon();
        for (int i = 0, n = sides == 0 ? 32 : sides; i < n; i++) {
            p.addPoint((int) Math.round(16 + 13 * Math.sin(2 * Math.PI * i / n)), (int) Math.round(16 - 13 * Math.cos(2 * Math.PI * i / n)));
        }
        g.setColor(STATUS[Math.floorMod(status, STATUS.length)]);
        g.fill(p);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.draw(p);
        g.dispose();
        return png(img);
    }

    /** A plain picture: a background of the colour with the caption in the middle. */
    static byte[] picture(String color, String caption, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paint(img);
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString(caption, (w - g.getFontMetrics().stringWidth(caption)) / 2, h / 2);
        g.dispose();
        return png(img);
    }

    static double mercX(double lon) {
        return lon * 20037508.342789244 / 180;
    }

    static double mercY(double lat) {
        return Math.log(Math.tan((90 + lat) * Math.PI / 360)) * 6378137;
    }

    /** A transparent tile with a dot for each feature of the layers inside bbox (EPSG:900913). */
    static byte[] tile(int w, int h, double[] bbox, List<Data.Layer> layers) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paint(img);
        for (Data.Layer l : layers) {
            g.setColor(Color.decode(l.color));
            for (Data.Feature f : l.features) {
                double x = (mercX(f.lon) - bbox[0]) / (bbox[2] - bbox[0]) * w;
                double y = (bbox[3] - mercY(f.lat)) / (bbox[3] - bbox[1]) * h;
                g.fillOval((int) x - 6, (int) y - 6, 12, 12);
            }
        }
        g.dispose();
        return png(img);
    }
}
