/*
 * Turns pictures into map-sized tiles of palette byte indices. fit scales and centres a source
 * image onto a transparent canvas of width×height tiles of 128 px. tiles matches each pixel of
 * that canvas to the nearest map palette colour, optionally with error diffusion, and cuts the
 * result into 128×128 byte arrays in row-major order. The palette, a 32768-slot lookup cache and
 * an index-to-RGB table are static state, built once by init on the first tiles call and shared by
 * every later call.
 */
package pl.jalvono.plugin.banner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.map.MapPalette;

public final class MapArt {

    public static final int TILE = 128;

    private static int[][] palette;          // listę-wiersze: [bajt, R, G, B]
    private static byte[] cache;             // 5 bitów na składową -> bajt palety
    private static int[][] byIndex;          // [0,256) -> rgb

    private MapArt() {}

    /**
     * Runs only once, because a non-null palette returns at once. Indices are probed upward from
     * 4, and only fully opaque colours are kept. The first index getColor rejects ends the scan.
     */
    private static synchronized void init() {
        if (palette != null) return;
        List<int[]> colors = new ArrayList<>();
        for (int i = 4; i < 256; i++)
            try {
                Color c = MapPalette.getColor((byte) i);
                if (c.getAlpha() >= 255)
                    colors.add(new int[] {i, c.getRed(), c.getGreen(), c.getBlue()});
            } catch (RuntimeException notInPalette) {
                break; // getColor rzuca wyjątek dla numeru poza paletą
            }
        palette = colors.toArray(new int[0][]);
        cache = new byte[32768];
        byIndex = new int[256][];
        // byIndex lets rgb turn a chosen byte back into its colour. Indices without an opaque
        // colour stay null.
        for (int[] c : palette) byIndex[c[0]] = c;
    }

    // Najbliższy kolor palety wg ważonej odległości RGB; wynik zapamiętywany w 32k komórek.
    private static byte nearest(int r, int g, int b) {
        // The key keeps the top 5 bits of each channel, 15 bits in all. For example, r=200, g=100,
        // b=50 gives 25<<10 | 12<<5 | 6 = 25990.
        int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
        byte hit = cache[key];
        // A slot holding 0 counts as empty. Matches come from index 4 upward, so a stored result
        // is nonzero; indices of 128 and above become negative bytes, which are still nonzero.
        if (hit != 0) return hit;
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int[] c : palette) {
            int rm = (r + c[1]) / 2;
            int dr = r - c[1], dg = g - c[2], db = b - c[3];
            // Green is weighted 4, and the red and blue weights shift with the mean red rm. Long
            // arithmetic keeps the products from overflowing.
            long d = (long) (512 + rm) * dr * dr / 256L + 4L * dg * dg + (long) (767 - rm) * db * db / 256L;
            // The strict comparison keeps the earliest palette entry when two distances tie.
            if (d < bestDist) { bestDist = d; best = c[0]; }
        }
        // The whole 5-bit bucket now answers with the match found for the first exact colour
        // looked up in it.
        cache[key] = (byte) best;
        return (byte) best;
    }

    private static int[] rgb(byte index) {
        int[] c = byIndex[index & 0xff];
        // An index with no palette colour falls back to black.
        return c != null ? c : new int[] {0, 0, 0, 0};
    }

    /** Dopasowuje obrazek do siatki (proporcje zostają, reszta płótna pozostaje przezroczysta). */
    public static BufferedImage fit(BufferedImage source, int width, int height) {
        // The canvas is exactly the tile grid in size, so tiles can read every pixel of it.
        BufferedImage out = new BufferedImage(width * TILE, height * TILE, BufferedImage.TYPE_INT_ARGB);
        // k is the largest scale that fits both dimensions. For example, a 100×50 source on a 1×1
        // grid gives k = min(1.28, 2.56) = 1.28, so it is drawn at 128×64 at y offset 32.
        double k = Math.min((double) out.getWidth() / source.getWidth(),
                (double) out.getHeight() / source.getHeight());
        int w = (int) Math.round(source.getWidth() * k);
        int h = (int) Math.round(source.getHeight() * k);
        Graphics2D g = out.createGraphics();
        // przy powiększeniu o całkowitą krotność najbliższy sąsiad, w pozostałych przypadkach bikubiczna
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                k >= 1 && Math.abs(k - Math.round(k)) < 1e-6
                        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                        : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The area around the drawn image keeps alpha 0, and tiles later maps those pixels to
        // index 0.
        g.drawImage(source, (out.getWidth() - w) / 2, (out.getHeight() - h) / 2, w, h, null);
        g.dispose();
        return out;
    }

    /** Tnie dopasowany obrazek na płyty 128×128 w kolejności wierszami. */
    public static byte[][] tiles(BufferedImage image, int width, int height, boolean dither) {
        // The image must be at least width×height tiles in size, as fit produces it.
        init();
        int W = width * TILE, H = height * TILE;
        // Per row, the carried RGB error is stored as three floats per pixel.
        float[][] err = new float[H][W * 3];
        byte[] all = new byte[W * H];

        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int argb = image.getRGB(x, y);
                // Transparent pixels neither take nor pass on any error.
                if ((argb >>> 24) < 128) {
                    all[y * W + x] = 0; // przezroczyste -> transparent (dziura obrazka, nie czarna plama)
                    continue;
                }
                // The channel plus the error carried into this pixel is clamped back into 0..255
                // before matching.
                int r = clamp((argb >> 16 & 0xff) + Math.round(err[y][x * 3]));
                int g = clamp((argb >> 8 & 0xff) + Math.round(err[y][x * 3 + 1]));
                int b = clamp((argb & 0xff) + Math.round(err[y][x * 3 + 2]));
                byte index = nearest(r, g, b);
                all[y * W + x] = index;
                if (dither) {
                    int[] c = rgb(index);
                    // Only 85% of the quantisation error is carried on. The shares to the right,
                    // lower-left, below and lower-right follow the Floyd–Steinberg weights 7, 3, 5
                    // and 1 out of 16.
                    float er = (r - c[1]) * 0.85f, eg = (g - c[2]) * 0.85f, eb = (b - c[3]) * 0.85f;
                    spread(err, x + 1, y, W, H, er, eg, eb, 7 / 16f);
                    spread(err, x - 1, y + 1, W, H, er, eg, eb, 3 / 16f);
                    spread(err, x, y + 1, W, H, er, eg, eb, 5 / 16f);
                    spread(err, x + 1, y + 1, W, H, er, eg, eb, 1 / 16f);
                }
            }

        // Tile (tx, ty) lands at index ty*width+tx. With width 3, tile (1,1) is index 4, and its
        // row y is copied from offset (128+y)*384+128.
        byte[][] tiles = new byte[width * height][];
        for (int ty = 0; ty < height; ty++)
            for (int tx = 0; tx < width; tx++) {
                byte[] tile = new byte[TILE * TILE];
                for (int y = 0; y < TILE; y++)
                    System.arraycopy(all, (ty * TILE + y) * W + tx * TILE, tile, y * TILE, TILE);
                tiles[ty * width + tx] = tile;
            }
        return tiles;
    }

    private static void spread(float[][] err, int x, int y, int W, int H, float r, float g, float b, float k) {
        // Targets are only on the current or the next row, so y is never negative and only its
        // upper bound is checked.
        if (x < 0 || x >= W || y >= H) return;
        err[y][x * 3] += r * k;
        err[y][x * 3 + 1] += g * k;
        err[y][x * 3 + 2] += b * k;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
