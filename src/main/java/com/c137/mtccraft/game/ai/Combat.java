package com.c137.mtccraft.game.ai;

/**
 * Plain engagement odds for the planner: how likely an attack is to win, given the two strengths and
 * how much the ground favours the defender.
 */
final class Combat {
    private Combat() {}

    /**
     * Defence multiplier of a sector from its concealment (0 = open ground, 1 = full cover): a
     * defender in full cover counts one and a half times.
     */
    static double defence(float conceal) {
        // Concealment 0.4 gives 1.2.
        return 1.0 + 0.5 * conceal;
    }

    /**
     * Chance that {@code attackers} beat {@code defenders} fighting with the given defence
     * multiplier. Even odds in the open give 0.5; the chance grows with the square of the ratio.
     */
    static double pWin(double attackers, double defenders, double defence) {
        // No defenders is a sure win, even with no attackers.
        if (defenders <= 0) return 1.0;
        double r = attackers / (defenders * defence);
        // Two to one in the open: r = 2, so the chance is 4 / 5 = 0.8.
        return r * r / (1.0 + r * r);
    }
}
