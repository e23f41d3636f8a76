package lib.multiblock.impl;

import lib.multiblock.SimpleMultiBlockPattern;

/**
 * Un constructeur utilisé pour générer des motifs à partir des blocs utilisés.
 */
public interface IMultiBlockPatternBuilder {
    /**
     * Construisez un motif utilisant le constructeur de motif donné.
     *
     * @param builder Un constructeur de modèle à utiliser
     * @return Le motif fourni
     */
    <T extends IMultiBlockPattern> T build(IPatternBuilder<T> builder);

    /**
     * Utilisez le motif multibloc standard qui peut être utilisé dans toutes les situations
     *
     * @return Le motif utilisé
     */
    default SimpleMultiBlockPattern build() {
        // Passes SimpleMultiBlockPattern's constructor as the IPatternBuilder, so that constructor
        // must take make's three arguments in the same order.
        return build(SimpleMultiBlockPattern::new);
    }
}
