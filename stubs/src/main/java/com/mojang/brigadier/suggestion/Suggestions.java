// Stand-in for Brigadier's Suggestions: a de-duplicated, sorted list of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Comparator<Suggestion> ORDER = Comparator
            .comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER).thenComparing(Suggestion::getText);
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    /** Keeps the first suggestion of each text and sorts them by text, ignoring case first. */
    public Suggestions(List<Suggestion> suggestions) {
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        for (Suggestion suggestion : suggestions)
            unique.putIfAbsent(suggestion.getText(), suggestion);
        List<Suggestion> sorted = new ArrayList<>(unique.values());
        sorted.sort(ORDER);
        this.list = List.copyOf(sorted);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
