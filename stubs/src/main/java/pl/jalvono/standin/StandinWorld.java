// Stand-in for the flat world "world": ground below y=64, a stone wall in front of spawn, item frames and maps, kept in world.txt.
package pl.jalvono.standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class StandinWorld implements World {
    static final int WALL_Z = -5, WALL_HALF_WIDTH = 16, WALL_TOP = 84;

    private final File file;
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<StandinMap> maps = new CopyOnWriteArrayList<>();
    private int nextEntity = 1;

    StandinWorld(File file) {
        this.file = file;
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] w = line.split(" ");
                if (w[0].equals("maps")) for (int i = Integer.parseInt(w[1]); i > 0; i--) createMap();
                if (!w[0].equals("frame")) continue;
                Frame f = new Frame(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                f.face = BlockFace.valueOf(w[4]);
                f.setItem(new ItemStack(org.bukkit.Material.FILLED_MAP));
                ((MapMeta) f.item.getItemMeta()).setMapView(getMap(Integer.parseInt(w[5])));
                for (int i = 6; i < w.length; i++) f.data.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
                frames.add(f);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void save() throws IOException {
        StringBuilder text = new StringBuilder("maps " + maps.size() + "\n");
        for (Frame f : frames) {
            text.append("frame ").append(f.x).append(' ').append(f.y).append(' ').append(f.z).append(' ').append(f.face)
                    .append(' ').append(f.mapId());
            f.data.forEach((k, v) -> text.append(' ').append(k).append('=').append(v));
            text.append('\n');
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    Location spawn() {
        return new Location(this, 0.5, 64, 0.5, 180, 0);
    }

    boolean solid(int x, int y, int z) {
        return y < 64 || z == WALL_Z && Math.abs(x) <= WALL_HALF_WIDTH && y < WALL_TOP;
    }

    RayTraceResult rayTraceBlocks(Location start, double maxDistance) {
        Vector d = start.getDirection();
        int px = start.getBlockX(), py = start.getBlockY(), pz = start.getBlockZ();
        for (double t = 0; t <= maxDistance; t += 0.01) {
            double x = start.getX() + d.getX() * t, y = start.getY() + d.getY() * t, z = start.getZ() + d.getZ() * t;
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            if (bx == px && by == py && bz == pz) continue;
            if (solid(bx, by, bz)) {
                for (BlockFace face : BlockFace.values()) {
                    if (face.getModX() == px - bx && face.getModY() == py - by && face.getModZ() == pz - bz) {
                        return new RayTraceResult(new Vector(x, y, z), getBlockAt(bx, by, bz), face);
                    }
                }
                return null;
            }
            px = bx;
            py = by;
            pz = bz;
        }
        return null;
    }

    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector d, double maxDistance, double raySize,
            Predicate<? super Entity> filter) {
        for (double t = 0; t <= maxDistance; t += 0.01) {
            double x = start.getX() + d.getX() * t, y = start.getY() + d.getY() * t, z = start.getZ() + d.getZ() * t;
            for (Frame f : frames) {
                // Only item frames are tested, each as a full-block cube widened by raySize, and
                // the hit face is always null, unlike Bukkit, which tests every entity's own
                // bounding box.
                double r = 0.5 + raySize;
                if (filter.test(f) && Math.abs(f.x + 0.5 - x) <= r && Math.abs(f.y + 0.5 - y) <= r && Math.abs(f.z + 0.5 - z) <= r) {
                    return new RayTraceResult(new Vector(x, y, z), f, null);
                }
            }
        }
        return null;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Frame f : frames) {
            Location l = f.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz && filter.test(f)) out.add(f);
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Any class other than ItemFrame throws here, unlike Bukkit, which spawns any spawnable
        // entity class at the location.
        if (clazz != ItemFrame.class) throw new IllegalArgumentException("Only item frames here: " + clazz);
        Frame frame = new Frame(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        frames.add(frame);
        return clazz.cast(frame);
    }

    /**
     * The name is fixed, whatever name the world was created with.
     */
    @Override
    public String getName() {
        return "world";
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    MapView createMap() {
        StandinMap map = new StandinMap(maps.size());
        maps.add(map);
        return map;
    }

    MapView getMap(int id) {
        return id >= 0 && id < maps.size() ? maps.get(id) : null;
    }

    void printFrames(Consumer<String> out) {
        for (Frame f : frames) {
            out.accept("frame " + f.id + " block " + f.x + " " + f.y + " " + f.z + " facing " + f.face + " map " + f.mapId());
        }
    }

    void drawMap(int id, File png, Consumer<String> out) throws IOException {
        StandinMap map = maps.get(id);
        for (MapRenderer r : map.getRenderers()) r.render(map, map, null);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < map.pixels.length; i++) image.setRGB(i % 128, i / 128, MapPalette.getColor(map.pixels[i]).getRGB());
        ImageIO.write(image, "png", png);
        out.accept("map " + id + " written to " + png);
    }

    private record StandinBlock(StandinWorld world, int x, int y, int z) implements Block {
        @Override
        public Block getRelative(int modX, int modY, int modZ) {
            return new StandinBlock(world, x + modX, y + modY, z + modZ);
        }

        @Override
        public Block getRelative(BlockFace face) {
            return getRelative(face.getModX(), face.getModY(), face.getModZ());
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public boolean isEmpty() {
            return !isSolid();
        }

        @Override
        public boolean isSolid() {
            return world.solid(x, y, z);
        }
    }

    private final class Frame implements ItemFrame, PersistentDataContainer {
        final int id = nextEntity++, x, y, z;
        final Map<String, Object> data = new TreeMap<>();
        BlockFace face = BlockFace.SOUTH;
        ItemStack item;

        Frame(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        int mapId() {
            return item == null ? -1 : ((MapMeta) item.getItemMeta()).getMapView().getId();
        }

        @Override
        public Location getLocation() {
            return new Location(StandinWorld.this, x + 0.5, y + 0.5, z + 0.5);
        }

        @Override
        public void setItem(ItemStack item) {
            this.item = item;
        }

        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            this.face = face;
            return true;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return this;
        }

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            data.put(key.toString(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            return (C) data.get(key.toString());
        }

        @Override
        public void remove() {
            frames.remove(this);
        }

        @Override
        public io.papermc.paper.threadedregions.scheduler.EntityScheduler getScheduler() {
            throw new UnsupportedOperationException("Folia only");
        }
    }

    private static final class StandinMap implements MapView, MapCanvas {
        final byte[] pixels = new byte[128 * 128];
        private final int id;
        private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

        StandinMap(int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public List<MapRenderer> getRenderers() {
            return new ArrayList<>(renderers);
        }

        @Override
        public void addRenderer(MapRenderer renderer) {
            renderers.add(renderer);
        }

        @Override
        public boolean removeRenderer(MapRenderer renderer) {
            return renderers.remove(renderer);
        }

        /**
         * This stub ignores the flag, unlike Bukkit, which turns cursor tracking on or off.
         */
        @Override
        public void setTrackingPosition(boolean trackingPosition) {
        }

        @Override
        public void setPixel(int x, int y, byte color) {
            pixels[y * 128 + x] = color;
        }
    }
}
