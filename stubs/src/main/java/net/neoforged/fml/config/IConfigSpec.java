// Stand-in for FML's IConfigSpec (type only).
package net.neoforged.fml.config;

public interface IConfigSpec {
}
