// Stand-in for net.minecraft.commands.SharedSuggestionProvider: helpers that offer the matching names of a list as completions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** suggest(Iterable): every name starting with (or having a word starting with) the typed text. */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> names, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (m_82954_(typed, name.toLowerCase(Locale.ROOT))) builder.suggest(name);
        }
        return builder.buildFuture();
    }

    /** suggest(Stream) */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> names, SuggestionsBuilder builder) {
        return m_82970_(names::iterator, builder);
    }

    /** suggest(String[]) */
    static CompletableFuture<Suggestions> m_82967_(String[] names, SuggestionsBuilder builder) {
        return m_82970_(java.util.Arrays.asList(names), builder);
    }

    /** matchesSubStr: {@code input} is a prefix of {@code name} or of a part of it after a '_'. */
    static boolean m_82954_(String input, String name) {
        int i = 0;
        while (!name.startsWith(input, i)) {
            i = name.indexOf('_', i);
            if (i < 0) return false;
            i++;
        }
        return true;
    }
}
