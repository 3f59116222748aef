// Stand-in for PacketEvents' PacketType: the one packet type the plug-in handles.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {}

    public static final class Play {
        private Play() {}

        public enum Server {
            /**
             * Only this type exists here; PacketEvents lists every play packet.
             */
            SYSTEM_CHAT_MESSAGE
        }
    }
}
