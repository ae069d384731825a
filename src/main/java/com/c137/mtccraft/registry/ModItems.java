/*
 * Registers the mod's items and its single creative tab under "mtccraft". One spawner item is
 * registered per TankSpec, in the order TankSpecs.all() yields them, and kept in TANKS by spec id
 * so spawnerFor can look one up; the remaining items are shells, tools, weapons and block items
 * wrapping blocks from ModBlocks. The creative tab lists the tank spawners first, then the other
 * listed items in a fixed order, and shows the default spec's spawner as its icon.
 */
package com.c137.mtccraft.registry;

import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.item.BazookaItem;
import com.c137.mtccraft.item.JerryCanItem;
import com.c137.mtccraft.item.MineItem;
import com.c137.mtccraft.item.RifleItem;
import com.c137.mtccraft.item.ShellItem;
import com.c137.mtccraft.item.TankSpawnerItem;
import com.c137.mtccraft.item.WrenchItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mtccraft");
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "mtccraft");

    /** Tank spawner items keyed by tank spec id, in spec order. */
    public static final Map<String, RegistryObject<Item>> TANKS = new LinkedHashMap<>();

    static {
        // Runs during class initialization, after TANKS is created because that field is declared
        // above this block, so the map is full before spawnerFor or the tab reads it. Each spec is
        // captured by its own supplier and the item name is "tank_" plus the spec id; spec ids
        // must be distinct, since a repeated name makes ITEMS.register throw.
        for (TankSpec spec : TankSpecs.all()) {
            TANKS.put(spec.id(), ITEMS.register("tank_" + spec.id(),
                    () -> new TankSpawnerItem(spec, new Item.Properties().m_41487_(1))));
        }
    }

    /** The spawner item for a given {@link TankSpec}. */
    public static Item spawnerFor(TankSpec spec) {
        // Returns the registered item, so it works only after item registration; a spec whose id
        // was not among TankSpecs.all() at class load gets null from the map, and the chained
        // get() then throws NullPointerException.
        return TANKS.get(spec.id()).get();
    }

    public static final RegistryObject<Item> SHELL_AP = ITEMS.register("shell_ap", () -> new ShellItem(ShellType.AP, new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> SHELL_HE = ITEMS.register("shell_he", () -> new ShellItem(ShellType.HE, new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> SHELL_HEAT = ITEMS.register("shell_heat", () -> new ShellItem(ShellType.HEAT, new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> WRENCH = ITEMS.register("wrench", () -> new WrenchItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> JERRY_CAN = ITEMS.register("jerry_can", () -> new JerryCanItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> RIFLE = ITEMS.register("rifle", () -> new RifleItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BAZOOKA = ITEMS.register("bazooka", () -> new BazookaItem(new Item.Properties().m_41487_(1)));
    /**
     * ROCKET and MORTAR are plain Item instances with no subclass behavior of their own.
     */
    public static final RegistryObject<Item> ROCKET = ITEMS.register("rocket", () -> new Item(new Item.Properties().m_41487_(8)));
    public static final RegistryObject<Item> MORTAR = ITEMS.register("mortar", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * MINE and the two block items below read ModBlocks entries inside their suppliers, which
     * works because Forge registers blocks before items.
     */
    public static final RegistryObject<Item> MINE = ITEMS.register("mine", () -> new MineItem(ModBlocks.MINE.get(), new Item.Properties().m_41487_(8)));
    /**
     * FLAG is the only item here whose properties have no m_41487_ call.
     */
    public static final RegistryObject<Item> FLAG = ITEMS.register("flag", () -> new BlockItem(ModBlocks.FLAG.get(), new Item.Properties()));
    public static final RegistryObject<Item> HQ = ITEMS.register("hq", () -> new BlockItem(ModBlocks.HQ.get(), new Item.Properties().m_41487_(1)));

    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.mtccraft"))
            .m_257737_(() -> new ItemStack(spawnerFor(TankSpecs.DEFAULT)))
            .m_257501_((params, out) -> {
                // Iterating the LinkedHashMap keeps the spawners in spec order in the tab.
                for (RegistryObject<Item> tank : TANKS.values()) {
                    out.m_246326_(tank.get());
                }
                out.m_246326_(SHELL_AP.get());
                out.m_246326_(SHELL_HE.get());
                out.m_246326_(SHELL_HEAT.get());
                out.m_246326_(WRENCH.get());
                out.m_246326_(JERRY_CAN.get());
                out.m_246326_(RIFLE.get());
                out.m_246326_(BAZOOKA.get());
                out.m_246326_(ROCKET.get());
                out.m_246326_(MINE.get());
                out.m_246326_(FLAG.get());
                out.m_246326_(HQ.get());
            })
            .m_257652_());
}
