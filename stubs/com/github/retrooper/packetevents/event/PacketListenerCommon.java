// Stand-in for PacketEvents' PacketListenerCommon: the base of every packet listener.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    public void onPacketSend(PacketSendEvent event) {}
}
