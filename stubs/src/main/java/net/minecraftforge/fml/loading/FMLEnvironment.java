// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment: which physical side this process is (the launcher may set it).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in runs a client with its integrated server, so CLIENT unless the launcher says otherwise. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
