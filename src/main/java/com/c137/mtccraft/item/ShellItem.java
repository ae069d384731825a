package com.c137.mtccraft.item;

import com.c137.mtccraft.entity.ShellType;

import net.minecraft.world.item.Item;

/** A loadable shell of a given type. */
public class ShellItem extends Item {

    public final ShellType type;

    public ShellItem(ShellType type, Properties props) {
        super(props);
        this.type = type;
    }
}
