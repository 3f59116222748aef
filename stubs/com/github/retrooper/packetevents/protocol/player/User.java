// Stand-in for PacketEvents' User: the connection a packet goes to.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public final class User {
    private final UUID uuid;

    /**
     * Built from a UUID alone here; PacketEvents builds a User from the connection and the
     * player's profile.
     */
    public User(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
