// Stand-in for com.mojang.brigadier.arguments.StringArgumentType: a word, a (quotable) string, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType {
        SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE
    }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    /** One unquoted word (letters, digits, _ - . +). */
    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    /** A quoted string, or one word. */
    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    /** Everything left in the input. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() {
        return type;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == StringType.GREEDY_PHRASE) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getTotalLength());
            return text;
        }
        if (type == StringType.SINGLE_WORD) return reader.readUnquotedString();
        return reader.readString();
    }

    @Override
    public String toString() {
        return "string()";
    }

    /** Quotes the input when it is not a plain word. */
    public static String escapeIfRequired(String input) {
        for (char c : input.toCharArray()) {
            if (!StringReader.isAllowedInUnquotedString(c)) return escape(input);
        }
        return input;
    }

    private static String escape(String input) {
        StringBuilder result = new StringBuilder("\"");
        for (char c : input.toCharArray()) {
            if (c == '\\' || c == '"') result.append('\\');
            result.append(c);
        }
        return result.append('"').toString();
    }
}
