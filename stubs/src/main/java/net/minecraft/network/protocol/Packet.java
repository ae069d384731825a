// Stand-in for net.minecraft.network.protocol.Packet: a message from server to client (handed over in-process).
package net.minecraft.network.protocol;

/**
 * This is empty here, while vanilla packets define write and handle.
 */
public interface Packet<T> {
}
