// Stand-in for DataFixerUpper's Type (type only: block entity types are built without a data fixer).
package com.mojang.datafixers.types;

public interface Type<A> {
}
