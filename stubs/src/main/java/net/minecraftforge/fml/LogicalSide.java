// Stand-in for net.minecraftforge.fml.LogicalSide: the logical side code runs on (client thread or server thread).
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
}
