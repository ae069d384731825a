package com.c137.mtccraft.entity;

import javax.annotation.Nullable;

/**
 * The side a vehicle belongs to, with its id and colour.
 */
public enum Nation
{
	/**
	 * The colours are ARGB with full alpha in the top byte.
	 */
	USA("usa", 0xFF6B7A4B),
	USSR("ussr", 0xFF5E6E3A);

	public final String id;
	public final int colour;

	Nation(String id, int colour)
	{
		this.id = id;
		this.colour = colour;
	}

	@Nullable
	public static Nation byName(String name)
	{
		// Matching ignores case, so "USA" and "usa" both resolve; a name with no match returns
		// null.
		for (Nation n : values())
			if (n.id.equalsIgnoreCase(name))
				return n;
		return null;
	}

	/** The nation at this ordinal, wrapping out-of-range values around. */
	public static Nation byId(int ordinal)
	{
		Nation[] v = values();
		// floorMod keeps negative input in range: with two nations, -1 maps to USSR and 2 to USA.
		return v[Math.floorMod(ordinal, v.length)];
	}
}
