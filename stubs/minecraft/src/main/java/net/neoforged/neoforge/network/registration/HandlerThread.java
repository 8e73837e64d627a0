// Stand-in of NeoForge's HandlerThread: where a payload's handler runs.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN, NETWORK
}
