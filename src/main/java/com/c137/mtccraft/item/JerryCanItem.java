/*
 * An item with no behaviour beyond the base item defaults.
 */
package com.c137.mtccraft.item;

import net.minecraft.world.item.Item;

/** A jerry can. */
public class JerryCanItem extends Item {

    public JerryCanItem(Properties props) {
        super(props);
    }

}
