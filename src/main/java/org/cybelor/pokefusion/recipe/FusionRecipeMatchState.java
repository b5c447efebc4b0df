/*
 * Three recipe-match outcomes: exact, partial, or none at all.
 */
package org.cybelor.pokefusion.recipe;

public enum FusionRecipeMatchState {
    EXACT,
    PARTIAL,
    NONE
}
