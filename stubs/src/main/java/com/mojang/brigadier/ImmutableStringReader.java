// Stand-in for com.mojang.brigadier.ImmutableStringReader: read-only view of a StringReader (input and cursor).
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getTotalLength();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
