// Stand-in of FML's IModInfo: one mod as its neoforge.mods.toml declares it.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    Version getVersion();

    /** The version text of neoforge.mods.toml. */
    record Version(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
