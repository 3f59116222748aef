// Stand-in for PacketEvents' EventManager: hands each outgoing packet to the registered listeners.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners run in the order they were registered, whereas PacketEvents orders them by priority.
 */
public final class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public void callEvent(PacketSendEvent event) {
        for (PacketListenerCommon listener : listeners) listener.onPacketSend(event);
        event.encode();
    }
}
