// Stand-in for Rhino's Context: the script context handed to wrappers (type only).
package dev.latvian.mods.rhino;

public class Context {
}
