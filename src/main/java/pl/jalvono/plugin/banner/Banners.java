/*
 * Hangs image tiles as filled maps in item frames on a wall and keeps them across restarts. place
 * creates one map per tile, spawns a frame for each one and tags it with the banner id. It then
 * writes the registry (banery.yml) and all tile bytes joined end to end (banery/<id>.bin). load
 * rereads both and attaches a fixed renderer to each stored map id. remove walks the same wall
 * grid to find the tagged frames. The public methods that touch the banners map synchronize on
 * this object.
 */
package pl.jalvono.plugin.banner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;

import pl.jalvono.plugin.NyxPlugin;

/**
 * Banery z map w ramkach: rejestr w banery.yml, płyty map w banery/{id}.bin, żeby po restarcie
 * narysować te same mapy od nowa.
 */
public final class Banners {

    /** Blok ściany, na który patrzy gracz, i jego strona zwrócona do gracza. */
    public record Target(Block wall, BlockFace face) {}

    /**
     * Registry entry. x, y, z is the top-left wall block, and face is the side the frames hang on.
     * maps holds map ids row by row (index ty * width + tx), the same order as the tiles in the
     * .bin file.
     */
    public record Info(String id, String title, String code, String world, int x, int y, int z, BlockFace face,
                       int width, int height, List<Integer> maps) {

        /** Lewy górny blok ściany; null, gdy świat nie jest wczytany. */
        public Location location() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : new Location(w, x, y, z);
        }

        /** Miejsce przed środkiem banera, twarzą do niego; null, gdy świat nie jest wczytany. */
        public Location view() {
            World w = Bukkit.getWorld(world);
            if (w == null) return null;
            // The banner runs to the right along (modZ, -modX) of its face and down from y; the
            // viewer stands max(3, width, height) blocks out, level with its bottom row.
            double distance = Math.max(3, Math.max(width, height));
            // Worked example: a 2×1 banner on face SOUTH (modX 0, modZ 1) at (0, 65, -5) gives
            // distance 3, cx = 0.5 + 1 × 1 / 2 = 1.0 and cz = -5 + 0.5 + 3 = -1.5.
            double cx = x + 0.5 + face.getModZ() * (width - 1) / 2.0 + face.getModX() * distance;
            double cz = z + 0.5 - face.getModX() * (width - 1) / 2.0 + face.getModZ() * distance;
            // Points the viewer back against the face normal. For SOUTH, atan2(0, -1) gives 180°,
            // looking toward negative z at the banner.
            float yaw = (float) Math.toDegrees(Math.atan2(face.getModX(), -face.getModZ()));
            return new Location(w, cx, y - height + 1, cz, yaw, 0);
        }
    }

    /**
     * Reach of the ray trace in target(), in blocks.
     */
    public static final int MAX_DISTANCE = 24;

    private final NyxPlugin plugin;
    private final File file, dir;
    private final NamespacedKey key;
    /**
     * Insertion order keeps list() and banery.yml in placement order, or in file order after load.
     */
    private final Map<String, Info> banners = new LinkedHashMap<>();

    public Banners(NyxPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "banery.yml");
        this.dir = new File(plugin.getDataFolder(), "banery");
        this.key = new NamespacedKey(plugin, "baner");
    }

    /** Ściana, na którą patrzy gracz (max 24 bloki), trafiona z boku; podłoga i sufit to nie ściana. */
    public static Target target(Player player) {
        // rayTraceBlocks gives null when no block lies within reach.
        RayTraceResult hit = player.rayTraceBlocks(MAX_DISTANCE);
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null
                || hit.getHitBlockFace().getModY() != 0) return null;
        return new Target(hit.getHitBlock(), hit.getHitBlockFace());
    }

    /** Blok ściany pod mapą (tx, ty): tx w prawo, jak widzi gracz, ty w dół. */
    private static Block wall(Target target, int tx, int ty) {
        // "Right" as seen by someone facing the face. On SOUTH (modZ 1) tx steps +x; on EAST (modX
        // 1) tx steps −z. ty steps down.
        return target.wall().getRelative(target.face().getModZ() * tx, -ty, -target.face().getModX() * tx);
    }

    private static Collection<Entity> frames(Block block) {
        // A ±0.4 box around the block centre finds only frames inside this block space, not frames
        // hanging on neighbouring blocks.
        return block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), 0.4, 0.4, 0.4,
                entity -> entity instanceof ItemFrame);
    }

    /** null, gdy baner się zmieści; inaczej, co przeszkadza. */
    public static String check(Target target, int width, int height) {
        // Scans row by row from the top-left and returns the first problem. Every wall block must
        // be solid, and every block in front of it must be empty and free of frames.
        for (int ty = 0; ty < height; ty++) {
            for (int tx = 0; tx < width; tx++) {
                Block wall = wall(target, tx, ty);
                Block front = wall.getRelative(target.face());
                if (!wall.isSolid()) {
                    return "ściana jest za mała na " + width + "×" + height + " map — potrzeba pełnych bloków w prawo i w dół";
                }
                if (!front.isEmpty() || !frames(front).isEmpty()) {
                    return "przed ścianą coś jest (blok albo ramka) — zrób miejsce na " + width + "×" + height + " map";
                }
            }
        }
        return null;
    }

    public synchronized void load() {
        // Clearing first makes a reload drop entries that are gone from the file.
        banners.clear();
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("banery");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection b = section.getConfigurationSection(id);
            // A missing tytul falls back to the id, and a missing kod falls back to "".
            Info info = new Info(id, b.getString("tytul", id), b.getString("kod", ""), b.getString("swiat"),
                    b.getInt("x"), b.getInt("y"), b.getInt("z"), BlockFace.valueOf(b.getString("strona")),
                    b.getInt("szerokosc"), b.getInt("wysokosc"), b.getIntegerList("mapy"));
            banners.put(id, info);
            try {
                byte[] all = Files.readAllBytes(new File(dir, id + ".bin").toPath());
                for (int i = 0; i < info.maps().size(); i++) {
                    MapView view = Bukkit.getMap(info.maps().get(i));
                    // Tile i starts at i × TILE × TILE in the file; with 128-pixel tiles, tile 1
                    // starts at byte 16384.
                    int from = i * MapArt.TILE * MapArt.TILE;
                    // Map ids the server no longer knows (getMap gives null) are skipped; the
                    // other tiles still draw.
                    if (view != null) draw(view, Arrays.copyOfRange(all, from, from + MapArt.TILE * MapArt.TILE));
                }
            } catch (IOException e) {
                // The entry stays registered even when its .bin cannot be read; only its maps are
                // left undrawn.
                plugin.getLogger().log(Level.WARNING, "nie mogę wczytać map banera " + id, e);
            }
        }
    }

    private void save() {
        // Built fresh from memory each time, so the file holds exactly the current map and nothing
        // removed survives.
        YamlConfiguration yml = new YamlConfiguration();
        for (Info b : banners.values()) {
            String path = "banery." + b.id();
            yml.set(path + ".tytul", b.title());
            yml.set(path + ".kod", b.code());
            yml.set(path + ".swiat", b.world());
            yml.set(path + ".x", b.x());
            yml.set(path + ".y", b.y());
            yml.set(path + ".z", b.z());
            yml.set(path + ".strona", b.face().name());
            yml.set(path + ".szerokosc", b.width());
            yml.set(path + ".wysokosc", b.height());
            yml.set(path + ".mapy", b.maps());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "nie mogę zapisać banery.yml", e);
        }
    }

    /** Podmienia rysowanie mapy na jedną płytę 128×128. */
    private static void draw(MapView view, byte[] tile) {
        // Removes every existing renderer, so the map shows only the tile. Turning off position
        // tracking hides the cursor marker.
        for (MapRenderer renderer : view.getRenderers()) view.removeRenderer(renderer);
        view.setTrackingPosition(false);
        view.addRenderer(new MapRenderer() {
            private boolean drawn;

            @Override
            public void render(MapView map, MapCanvas canvas, Player player) {
                // The canvas keeps its pixels, so one pass is enough.
                if (drawn) return;
                // Byte i lands at column i % TILE and row i / TILE, so tiles are stored row-major.
                for (int i = 0; i < tile.length; i++) canvas.setPixel(i % MapArt.TILE, i / MapArt.TILE, tile[i]);
                drawn = true;
            }
        });
    }

    /** Wiesza baner: płyta {@code ty * width + tx} w ramce przed ścianą, ramki oznaczone id banera. */
    public synchronized void place(Target target, byte[][] tiles, int width, int height, String title, String code) {
        String id;
        do {
            // A random 32-bit value written as 8 hex digits (toHexDigits(int) always pads to 8).
            // It is redrawn until it is unused.
            id = HexFormat.of().toHexDigits(ThreadLocalRandom.current().nextInt());
        } while (banners.containsKey(id));
        World world = target.wall().getWorld();
        List<Integer> maps = new ArrayList<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int ty = 0; ty < height; ty++) {
            for (int tx = 0; tx < width; tx++) {
                // tiles must hold at least width × height entries, row-major from the top-left.
                byte[] tile = tiles[ty * width + tx];
                MapView view = Bukkit.createMap(world);
                draw(view, tile);
                maps.add(view.getId());
                // Tile bytes are appended in the same loop order as map ids, which load's offset
                // arithmetic relies on.
                data.writeBytes(tile);
                ItemStack item = new ItemStack(Material.FILLED_MAP);
                MapMeta meta = (MapMeta) item.getItemMeta();
                meta.setMapView(view);
                item.setItemMeta(meta);
                Block front = wall(target, tx, ty).getRelative(target.face());
                ItemFrame frame = world.spawn(front.getLocation(), ItemFrame.class);
                // true forces the facing even where the frame would not normally be allowed to
                // hang.
                frame.setFacingDirection(target.face(), true);
                frame.setItem(item);
                // The id tag is how remove and idOf tell this banner's frames apart from any other
                // frames.
                frame.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
            }
        }
        Block wall = target.wall();
        banners.put(id, new Info(id, title, code, world.getName(), wall.getX(), wall.getY(), wall.getZ(),
                target.face(), width, height, maps));
        try {
            dir.mkdirs();
            // mkdirs' result is ignored; if the folder cannot be made, the failure shows up as
            // this write's IOException.
            Files.write(new File(dir, id + ".bin").toPath(), data.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "nie mogę zapisać map banera " + id, e);
        }
        // The registry is saved even when the tile file failed; load then logs and leaves those
        // maps blank.
        save();
    }

    public synchronized Info info(String id) {
        return banners.get(id);
    }

    public synchronized List<Info> list() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(banners.values());
    }

    /** Zdejmuje ramki banera i jego wpis; zwraca tytuł albo null, gdy takiego banera nie ma. */
    public synchronized String remove(String id) {
        // Removed from memory first. If the world is not loaded, the frames stay, but the entry
        // and its file are still dropped.
        Info info = banners.remove(id);
        if (info == null) return null;
        Location at = info.location();
        if (at != null) {
            Target target = new Target(at.getBlock(), info.face());
            for (int ty = 0; ty < info.height(); ty++) {
                for (int tx = 0; tx < info.width(); tx++) {
                    for (Entity entity : frames(wall(target, tx, ty).getRelative(info.face()))) {
                        // Only frames carrying this id are removed; other frames in the same block
                        // space stay.
                        if (id.equals(idOf((ItemFrame) entity))) ((ItemFrame) entity).remove();
                    }
                }
            }
        }
        // The delete result is ignored, so an already-missing file is not an error.
        new File(dir, id + ".bin").delete();
        save();
        return info.title();
    }

    /** Id banera, do którego należy ramka; null dla ramki, której JalvoNo nie postawił. */
    public String idOf(ItemFrame frame) {
        // Null when the frame carries no banner key.
        return frame.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }
}
