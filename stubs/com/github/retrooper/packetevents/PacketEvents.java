// Stand-in for PacketEvents' entry point: the API the "packetevents" plug-in offers, null while it is absent.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public final class PacketEvents {
    private static PacketEvents api;

    private final EventManager eventManager = new EventManager();

    public static PacketEvents getAPI() {
        return api;
    }

    public static void setAPI(PacketEvents running) {
        api = running;
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}
