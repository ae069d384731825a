// Stand-in for net.minecraft.util.Mth: the host's small float/double math helpers.
package net.minecraft.util;

public class Mth {
    /** Degrees to radians, Mojang name used by TacticalMapScreen. */
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {}

    /** sin */
    public static float m_14031_(float a) {
        // Exact here; Minecraft reads sin and cos from a 65536-entry table, so results differ
        // slightly.
        return (float) Math.sin(a);
    }

    /** cos */
    public static float m_14089_(float a) {
        return (float) Math.cos(a);
    }

    /** floor(double) */
    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /** atan2(y, x) */
    public static double m_14136_(double y, double x) {
        // Exact here; Minecraft's atan2 is its own approximation.
        return Math.atan2(y, x);
    }

    /** lerp(delta, start, end) for floats */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(delta, start, end) for doubles */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** wrapDegrees(float) into [-180, 180) */
    public static float m_14177_(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    /** wrapDegrees(double) into [-180, 180) */
    public static double m_14175_(double deg) {
        double w = deg % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }

    /** rotLerp(delta, start, end): lerp along the shorter way round. */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** approach(value, target, step): moves value toward target by at most step. */
    public static float m_14121_(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? m_14036_(value + step, value, target) : m_14036_(value - step, target, value);
    }
}
