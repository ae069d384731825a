package com.c137.mtccraft.game;

import com.c137.mtccraft.BuildInfo;
import com.c137.mtccraft.MtcCraft;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * {@code /mtccraft}: which build this is, so a reported issue can be matched to its version, commit
 * and build. Open to everyone.
 */
public final class AboutCommand {
    private AboutCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This node has no requires check, so any source may run it. It always returns 1.
        dispatcher.register(Commands.m_82127_(MtcCraft.MODID).executes(c -> {
            CommandSourceStack source = c.getSource();
            send(source, Component.m_237113_(MtcCraft.MODID + " v" + BuildInfo.VERSION + " by "
                    + BuildInfo.STUDIO + " Studio (" + BuildInfo.AUTHORS + ")"));
            send(source, Component.m_237113_("Build " + BuildInfo.BUILD_ID + " (commit " + BuildInfo.COMMIT
                    + "), built " + BuildInfo.BUILD_TIME));
            send(source, Component.m_237113_("Built for: " + BuildInfo.RECIPIENT + " \u2014 build tag " + BuildInfo.TAG));
            send(source, link("Website: ", BuildInfo.URL));
            send(source, link("Discord: ", BuildInfo.DISCORD));
            return 1;
        }));
    }

    /**
     * The shown text is the label followed by the same url the click opens, so what the reader
     * sees is what opens.
     */
    private static Component link(String label, String url) {
        return Component.m_237113_(label + url)
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url)));
    }

    private static void send(CommandSourceStack source, Component line) {
        source.m_288197_(() -> line, false);
    }
}
