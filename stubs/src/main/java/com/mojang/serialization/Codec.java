// Stand-in for DataFixerUpper's Codec (type only: the stand-in host serializes nothing).
package com.mojang.serialization;

public interface Codec<A> {
}
