// Stand-in for net.minecraft.client.gui.screens.Screen: a GUI screen with a title, size, widgets, and key, mouse, tick and render calls.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft, set by init */
    protected Minecraft f_96541_;
    /** width, GUI pixels */
    public int f_96543_;
    /** height, GUI pixels */
    public int f_96544_;
    /** font, set by init */
    protected Font f_96547_;

    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** Stand-in helper: the widgets added by init, in order. */
    public List<AbstractWidget> widgets() {
        return Collections.unmodifiableList(renderables);
    }

    /** init(Minecraft, width, height): sets the size, drops the old widgets and runs {@link #m_7856_()}. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        renderables.clear();
        m_7856_();
    }

    /** init: adds the widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        return widget;
    }

    /** tick, once per client tick while open. */
    public void tick() {
    }

    /** render: draws every widget. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : renderables) {
            w.m_88315_(g, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground: the dimmed backdrop (nothing is drawn). */
    public void m_280273_(GuiGraphics g) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** keyPressed: escape closes the screen. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only escape is handled here; the game also moves focus with tab and the arrow keys.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** mouseClicked: offered to each widget in turn; the first that takes it ends the search. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : new ArrayList<>(renderables)) {
            // The game also gives focus to the widget that takes the click and starts a
            // left-button drag; this stub keeps neither.
            if (w.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /** mouseReleased */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** onClose: closes this screen. */
    public void m_7379_() {
        (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).m_91152_(null);
    }

    /** removed: called when another screen (or none) replaces this one. */
    public void removed() {
    }

    /** hasShiftDown: either shift key held. */
    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
}
