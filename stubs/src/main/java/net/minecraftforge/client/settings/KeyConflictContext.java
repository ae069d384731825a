// Stand-in for net.minecraftforge.client.settings.KeyConflictContext: when a key binding may act (in game = no screen open).
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    /** Always active. */
    UNIVERSAL,
    /** Active while a screen is open. */
    GUI,
    /** Active while no screen is open. */
    IN_GAME;

    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> Minecraft.m_91087_().f_91080_ != null;
            case IN_GAME -> Minecraft.m_91087_().f_91080_ == null;
        };
    }
}
