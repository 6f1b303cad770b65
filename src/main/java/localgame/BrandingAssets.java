/*
 * Loads the launcher's bundled branding artwork from the classpath and shapes it for windows.
 * image decodes a named PNG once and keeps it in a shared cache guarded by the class lock, bytes
 * returns a resource's raw contents uncached, and fit scales an image onto a fixed-size
 * transparent canvas. installIcon chains image and fit to give a window five square icon sizes.
 */
package localgame;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** GravePK artwork bundled into player-facing surfaces. */
public final class BrandingAssets {
    /**
     * Decoded images keyed by base name; the map is only touched inside the synchronized image
     * method, so a plain HashMap needs no other locking.
     */
    private static final Map<String, BufferedImage> images = new HashMap<>();

    /**
     * The name excludes the extension, which is appended here. A missing or undecodable resource
     * throws IllegalStateException, and because computeIfAbsent stores nothing when its function
     * throws, the next call tries to load it again.
     */
    public static synchronized BufferedImage image(String name) {
        return images.computeIfAbsent(name, key -> {
            try (InputStream in = BrandingAssets.class.getResourceAsStream(
                "/branding/gravepk/" + key + ".png")) {
                if (in == null) {
                    throw new IllegalStateException("Bundled GravePK artwork is missing: " + key);
                }
                BufferedImage image = ImageIO.read(in);
                // ImageIO.read returns null rather than throwing when no installed reader
                // recognizes the format.
                if (image == null) {
                    throw new IOException("Unsupported artwork");
                }
                return image;
            } catch (IOException ex) {
                throw new IllegalStateException("GravePK artwork could not be read", ex);
            }
        });
    }

    /**
     * Unlike image, the name here must include its extension, and every call reads the resource
     * afresh.
     */
    public static byte[] bytes(String name) throws IOException {
        try (InputStream in = BrandingAssets.class.getResourceAsStream("/branding/gravepk/" + name)) {
            if (in == null) {
                throw new IOException("Bundled GravePK artwork is missing");
            }
            return in.readAllBytes();
        }
    }

    static BufferedImage fit(BufferedImage source, int width, int height, boolean crop) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            // Crop takes the larger ratio so the image covers the whole canvas and the overflow is
            // cut off; otherwise the smaller ratio fits it whole. For a 200x100 source on 64x64,
            // fitting gives 0.32 and a 64x32 draw, while cropping gives 0.64 and a 128x64 draw.
            double scale = crop
                ? Math.max(width / (double) source.getWidth(), height / (double) source.getHeight())
                : Math.min(width / (double) source.getWidth(),
                    height / (double) source.getHeight());
            int drawWidth = (int) Math.round(source.getWidth() * scale);
            int drawHeight = (int) Math.round(source.getHeight() * scale);
            // Centers the drawing: the 64x32 fit lands at (0,16) with transparent bands above and
            // below, and the 128x64 crop lands at (-32,0), so its sides fall outside the canvas.
            graphics.drawImage(source, (width - drawWidth) / 2, (height - drawHeight) / 2,
                drawWidth, drawHeight, null);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    public static void installIcon(Window window) {
        // Each size is rescaled from the one cached source, so the platform can pick the closest
        // match for title bars and task switchers.
        window.setIconImages(List.of(
            fit(image("icon"), 16, 16, false),
            fit(image("icon"), 32, 32, false),
            fit(image("icon"), 48, 48, false),
            fit(image("icon"), 64, 64, false),
            fit(image("icon"), 128, 128, false)));
    }

    private BrandingAssets() {
    }
}
