/*
 * End-to-end tests of the banner commands, driven through ServerTest's run, console and output
 * helpers. Each test starts the server and joins an op player. It places banners from a site
 * export (nyx wklej) or a local image (nyx obraz), moving the player first with console look
 * commands. It then checks chat replies, the listed frames and exported map pixels.
 */
package pl.jalvono.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** alice stands at the spawn point, facing the stand-in wall at z=-5. */
class BannerTest extends ServerTest {

    void startFacingWall() throws Exception {
        start();
        run("join alice op", "joined");
        Files.createDirectories(data("obrazy").toPath());
        // A black 300×200 PNG, which the command sizes to 3×2 maps when no size is given.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", data("obrazy/lobby.png"));
    }

    String bannerId() throws Exception {
        // Takes the first space-separated token of the listing line containing " · ", which is the
        // first banner's id.
        return run("nyx banery", " · ").trim().split(" ")[0];
    }

    static int distance(int a, int b) {
        Color x = new Color(a), y = new Color(b);
        // Sum of absolute RGB channel differences: 0 for identical colours, at most 765.
        return Math.abs(x.getRed() - y.getRed()) + Math.abs(x.getGreen() - y.getGreen()) + Math.abs(x.getBlue() - y.getBlue());
    }

    /** Map {@code id}'s pixels at x=10 and x=118 match the export's at x=offset+10 and x=offset+118. */
    void assertMapShows(int id, int offset) throws Exception {
        File png = dir.resolve("map" + id + ".png").toFile();
        run("map " + id + " " + png, "written");
        BufferedImage map = ImageIO.read(png), export = ImageIO.read(new File("stubs/site/baner2/obraz.png"));
        // Samples row 64 at columns 10 and 118 of the map against the same columns shifted by
        // offset in the export. It allows a distance under 30 for map colour rounding.
        for (int x : new int[]{10, 118}) assertTrue(distance(map.getRGB(x, 64), export.getRGB(offset + x, 64)) < 30);
    }

    @Test
    void pastedBannerHangsTilesInOrder() throws Exception {
        startFacingWall();
        run("as alice nyx wklej baner2", "baner postawiony§7: §fCztery pasy §7(2×1 map)");
        List<String> frames = output("frames");
        // Tile order: map 0 at x = 0 and map 1 at x = 1, both one block in front of the wall at z
        // = −5, facing SOUTH.
        assertEquals(List.of("frame 1 block 0 65 -4 facing SOUTH map 0", "frame 2 block 1 65 -4 facing SOUTH map 1"), frames);
        assertMapShows(0, 0);
        // The second map must show the export's columns from 128 on, so tiles were cut left to
        // right.
        assertMapShows(1, 128);
    }

    @Test
    void wideExportIsCutTo16() throws Exception {
        startFacingWall();
        server.console("look alice -7.5 64 0.5 180 0");
        // Only the reported size is checked, after the player has been moved to x = −7.5.
        run("as alice nyx wklej baner6", "(16×1 map)");
    }

    @Test
    void localImageSizes() throws Exception {
        startFacingWall();
        run("as alice nyx obraz lobby.png", "§aobraz postawiony§7: §flobby.png §7(3×2 map)");
        server.console("look alice 5.5 64 0.5 180 0");
        // An explicit width and height override the size taken from the image.
        run("as alice nyx obraz lobby.png 2 1", "(2×1 map)");
    }

    @Test
    void mapColourKeepsTheHue() throws Exception {
        startFacingWall();
        // Only the first pixel, which no dither error reaches, is mauve.
        BufferedImage mauve = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        mauve.setRGB(0, 0, 0x996699);
        ImageIO.write(mauve, "png", data("obrazy/mauve.png"));
        run("as alice nyx obraz mauve.png 1 1", "(1×1 map)");
        File png = dir.resolve("map0.png").toFile();
        run("map 0 " + png, "written");
        Color c = new Color(ImageIO.read(png).getRGB(0, 0));
        // Green below both red and blue means the stored map colour still leans toward the
        // original hue rather than grey.
        assertTrue(c.getGreen() < c.getRed() && c.getGreen() < c.getBlue(), c.toString());
    }

    @Test
    void localImageErrors() throws Exception {
        startFacingWall();
        run("as alice nyx obraz lobby.png x 1", "§cszerokość i wysokość to liczby map");
        run("as alice nyx obraz brak.png", "§cnie ma pliku §fbrak.png");
        // A path leading out of the images folder gets the same not-found reply.
        run("as alice nyx obraz ../config.yml", "§cnie ma pliku §f../config.yml");
        // Sent from the console, which is not a player, so it is refused.
        run("nyx obraz lobby.png", "§cobraz stawiasz w grze");
        // Pitch 90 looks straight down, so the hit face is UP and target() refuses it.
        server.console("look alice 0.5 64 0.5 180 90");
        run("as alice nyx obraz lobby.png", "§cspójrz na ścianę");
        server.console("look alice 15.5 64 0.5 180 0");
        // From x = 15.5 the wall is too narrow for three maps, yet a single map fits.
        run("as alice nyx obraz lobby.png 3 1", "§cściana jest za mała na 3×1 map");
        run("as alice nyx obraz lobby.png 1 1", "(1×1 map)");
        server.console("look alice 14.5 64 0.5 180 0");
        // One block to the left, the frame placed above now blocks the second column of a 2×1
        // banner.
        run("as alice nyx obraz lobby.png 2 1", "§cprzed ścianą coś jest");
    }

    @Test
    void listTeleportAndRemove() throws Exception {
        startFacingWall();
        run("as alice nyx wklej baner2", "baner postawiony");
        String id = bannerId();
        // Ids are 8 hex digits.
        assertEquals(8, id.length());
        run("as alice nyx banery", "{RUN_COMMAND /nyx tp " + id + "} {SUGGEST_COMMAND /nyx usun " + id + "}");
        run("complete alice nyx tp ", "completions: " + id);
        // These are view() values for the 2×1 SOUTH banner at (0, 65, −5), traced in Banners.
        run("as alice nyx tp " + id, "[alice] teleported to 1.0 65.0 -1.5 yaw 180.0");
        run("as alice nyx usun " + id, "§ausunięty baner§7: §fCztery pasy");
        assertTrue(output("frames").isEmpty());
        run("nyx banery", "nie ma jeszcze banerów");
        server.console("look alice 0.5 64 0.5 180 0");
        run("as alice nyx obraz lobby.png 1 1", "(1×1 map)");
        // Without an id, usun removes the banner whose frame the player is looking at.
        run("as alice nyx usun", "§ausunięty baner§7: §flobby.png");
        assertFalse(data("banery/" + id + ".bin").exists());
    }

    @Test
    void foreignFrameIsRefused() throws Exception {
        // Prepared before start(): one map and a frame at 3 65 -4 facing SOUTH that carries no
        // banner id.
        Files.writeString(dir.resolve("world.txt"), "maps 1\nframe 3 65 -4 SOUTH 0\n");
        startFacingWall();
        server.console("look alice 3.5 64 0.5 180 0");
        run("as alice nyx usun", "§cta ramka nie jest z JalvoNo");
        // The untagged frame is left in place.
        assertEquals(1, output("frames").size());
    }

    @Test
    void bannersReturnAfterRestart() throws Exception {
        startFacingWall();
        run("as alice nyx wklej baner2", "baner postawiony");
        String id = bannerId();
        server.console("stop");
        start();
        // After a restart the same id must come back from banery.yml, and the second map must
        // redraw from the saved tiles.
        assertEquals(id, bannerId());
        assertMapShows(1, 128);
    }
}
