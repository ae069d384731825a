// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent: builds the ordered HUD overlay list, vanilla overlays first.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    /** Overlays drawn in order; registerAbove inserts among them. */
    private final List<NamedGuiOverlay> ordered = new ArrayList<>();
    /** Overlays drawn after all the others, in registration order. */
    private final List<NamedGuiOverlay> aboveAll = new ArrayList<>();

    /** @param namespace the registering mod's id, the namespace of the overlay ids */
    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) {
            ordered.add(v.type());
        }
    }

    /** Draws the overlay right after the one with id {@code other}. */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        NamedGuiOverlay named = named(id, overlay);
        int at = indexOf(other);
        if (at < 0) {
            throw new IllegalArgumentException("Unknown overlay " + other);
        }
        int insert = at + 1;
        // after anything already registered above the same overlay, so order follows registration
        while (insert < ordered.size() && !isVanilla(ordered.get(insert))) {
            insert++;
        }
        ordered.add(insert, named);
    }

    /** Draws the overlay after every other. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        aboveAll.add(named(id, overlay));
    }

    /** Stand-in helper: every overlay, in drawing order. */
    public List<NamedGuiOverlay> getOverlays() {
        List<NamedGuiOverlay> all = new ArrayList<>(ordered);
        all.addAll(aboveAll);
        return Collections.unmodifiableList(all);
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        for (NamedGuiOverlay o : getOverlays()) {
            if (o.id().equals(key)) {
                throw new IllegalStateException("Overlay " + key + " registered twice");
            }
        }
        return new NamedGuiOverlay(key, overlay);
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isVanilla(NamedGuiOverlay o) {
        return o.id().m_135827_().equals(ResourceLocation.DEFAULT_NAMESPACE);
    }
}
