// Stand-in for net.minecraft.world.level.material.MapColor: the colour a block shows on maps, with the map's three shades.
package net.minecraft.world.level.material;

public class MapColor {
    /** NONE: nothing drawn */
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(9, 0xA4A8B8);
    /** DIRT */
    public static final MapColor f_283762_ = new MapColor(10, 0x976D4D);
    /** STONE */
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 0xE5E533);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    /** COLOR_GREEN */
    public static final MapColor f_283784_ = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    /** The map colour id (0..63). */
    public final int id;
    /** The base colour, 0xRRGGBB. */
    public final int col;

    /**
     * This stub accepts any id and keeps no table of colours by id, unlike the game's MapColor,
     * whose constructor throws for an id outside 0..63 and registers each colour for lookup by id.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** calculateRGBColor: the shaded colour as ABGR (the pixel order of NativeImage); 0 for NONE. */
    public int m_284280_(Brightness brightness) {
        if (this == f_283808_) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255;
        int g = (col >> 8 & 0xFF) * m / 255;
        int b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    @Override
    public String toString() {
        return "MapColor{" + id + ", #" + String.format("%06X", col) + "}";
    }

    /** The map's shades: a block drawn lower, level with or higher than its northern neighbour. */
    public enum Brightness {
        LOW(180),
        NORMAL(220),
        HIGH(255),
        LOWEST(135);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
