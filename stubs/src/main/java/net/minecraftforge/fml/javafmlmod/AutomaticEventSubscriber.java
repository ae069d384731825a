// Stand-in for net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber: registers a mod's @Mod.EventBusSubscriber classes on their buses.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

public class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /**
     * Launcher hook: of {@code classes}, registers each one annotated @Mod.EventBusSubscriber for
     * {@code modId} (or with no modid) whose sides include {@code dist}, on the Forge or mod bus it
     * names. Returns the classes registered.
     */
    public static List<Class<?>> inject(String modId, Iterable<Class<?>> classes, Dist dist) {
        List<Class<?>> registered = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber ann = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (ann == null) continue;
            if (!ann.modid().isEmpty() && !ann.modid().equals(modId)) continue;
            if (!Arrays.asList(ann.value()).contains(dist)) continue;
            ann.bus().bus().get().register(c);
            registered.add(c);
        }
        return registered;
    }
}
