// Stand-in for software.bernie.geckolib.animatable.GeoEntity: an entity animated by GeckoLib; triggerAnim marks the trigger on its controllers and on the client copy.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {

    /**
     * Triggers a triggerable animation on this entity's controller (any controller when null).
     * Where the host sends a server-side trigger to the clients tracking the entity, the stand-in
     * also triggers it directly on the client level's copy, found by entity id.
     */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        Entity self = (Entity) this;
        int id = self.m_19879_();
        getAnimatableInstanceCache().getManagerForId(id).tryTriggerAnimation(controllerName, animName);
        Level level = self.m_9236_();
        if (level == null || level.f_46443_) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel clientLevel = mc == null ? null : mc.f_91073_;
        if (clientLevel != null && clientLevel.m_6815_(id) instanceof GeoEntity copy && copy != this) {
            copy.getAnimatableInstanceCache().getManagerForId(id).tryTriggerAnimation(controllerName, animName);
        }
    }
}
