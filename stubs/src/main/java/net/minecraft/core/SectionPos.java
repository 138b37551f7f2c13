// Stand-in for Minecraft's SectionPos (WelveZo test host): the position of a 16x16x16 section, packable into a long.
package net.minecraft.core;

public class SectionPos {
    private final int x, y, z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos p) {
        return new SectionPos(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
    }

    public static SectionPos of(long l) {
        return new SectionPos((int) (l >> 42), (int) (l << 44 >> 44), (int) (l << 22 >> 42));
    }

    /** Packs x and z in 22 bits each and y in 20: x in bits 42-63, z in 20-41, y in 0-19. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int minBlockX() {
        return x << 4;
    }

    public int minBlockY() {
        return y << 4;
    }

    public int minBlockZ() {
        return z << 4;
    }

    public BlockPos origin() {
        return new BlockPos(minBlockX(), minBlockY(), minBlockZ());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "SectionPos[" + x + ", " + y + ", " + z + "]";
    }
}
