// Stand-in for com.mojang.datafixers.types.Type: a data-fixer type; only referenced (block entity types are built with none).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
