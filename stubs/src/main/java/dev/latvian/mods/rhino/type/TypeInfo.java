// Stand-in for Rhino's TypeInfo: the Java types a script value may be given as.
package dev.latvian.mods.rhino.type;

import java.util.ArrayList;
import java.util.List;

public final class TypeInfo {
    private final List<Class<?>> types;

    private TypeInfo(List<Class<?>> types) {
        this.types = types;
    }

    public static TypeInfo of(Class<?> type) {
        return new TypeInfo(List.of(type));
    }

    public TypeInfo or(TypeInfo other) {
        List<Class<?>> union = new ArrayList<>(types);
        union.addAll(other.types);
        return new TypeInfo(List.copyOf(union));
    }
}
