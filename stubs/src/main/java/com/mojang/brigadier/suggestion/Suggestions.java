// Stand-in for com.mojang.brigadier.suggestion.Suggestions: a sorted list of completions for one span of input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), new ArrayList<>());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Suggestions over the smallest span covering all of them, each widened to that span. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(s.getRange().getStart(), start);
            end = Math.max(s.getRange().getEnd(), end);
        }
        StringRange range = new StringRange(start, end);
        Set<String> seen = new LinkedHashSet<>();
        List<Suggestion> sorted = new ArrayList<>();
        for (Suggestion s : suggestions) {
            String text = command.substring(start, s.getRange().getStart()) + s.getText()
                    + command.substring(s.getRange().getEnd(), end);
            // Drops repeats by text alone and keeps the first tooltip, while Brigadier's compares
            // range, text and tooltip.
            if (seen.add(text)) sorted.add(new Suggestion(range, text, s.getTooltip()));
        }
        // This sort is case-sensitive, so "B" comes before "a"; Brigadier sorts ignoring case and
        // puts "a" first.
        Collections.sort(sorted);
        return new Suggestions(range, sorted);
    }

    @Override
    public String toString() {
        return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}";
    }
}
