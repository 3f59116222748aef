// Stand-in for PacketEvents' PacketListenerAbstract. Listeners are called in the order they were
// registered; the stand-in has a single priority, so it does not reorder them.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract extends PacketListenerCommon {

    protected PacketListenerAbstract(PacketListenerPriority priority) {}
}
