package lib.multiblock.impl;

/**
 * Un motif multibloc, produit par un {@link IPatternBuilder}.
 */
public interface IMultiBlockPattern {
}
