// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent: adds mod key bindings to the options' list.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        // Unlike Forge, which appends every binding to the options' array without checking, a
        // binding already listed is not added again.
        if (!options.keyMappings.contains(key)) {
            options.keyMappings.add(key);
        }
        registered.add(key);
    }
}
