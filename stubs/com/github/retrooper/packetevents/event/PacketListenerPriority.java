// Stand-in for PacketEvents' PacketListenerPriority: the one priority the plug-in uses.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    /**
     * Only NORMAL exists here; PacketEvents also defines LOWEST, LOW, HIGH, HIGHEST and MONITOR.
     */
    NORMAL
}
