/*
 * An item with no behaviour beyond the base item defaults.
 */
package com.c137.mtccraft.item;

import net.minecraft.world.item.Item;

/** The wrench. */
public class WrenchItem extends Item {

    public WrenchItem(Properties props) {
        super(props);
    }

}
