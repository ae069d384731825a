// Stand-in for net.minecraft.commands.SharedSuggestionProvider: helpers that offer the matching names of a list as completions.
package net.minecraft.commands;

/**
 * Declares no helpers.
 */
public interface SharedSuggestionProvider {
}
