// Stand-in for PacketEvents' PacketSendEvent for one outgoing system chat packet. A wrapper's changes
// reach the wire only when a listener called markForReEncode(true); a cancelled packet is not sent.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage;

public final class PacketSendEvent {
    private final User user;
    private String messageJson;
    private boolean overlay;
    private boolean cancelled;
    private boolean reEncode;
    private WrapperPlayServerSystemChatMessage lastWrapper;

    public PacketSendEvent(User user, String messageJson, boolean overlay) {
        this.user = user;
        this.messageJson = messageJson;
        this.overlay = overlay;
    }

    public PacketType.Play.Server getPacketType() {
        // Always this type here, while PacketEvents reports each packet's own type.
        return PacketType.Play.Server.SYSTEM_CHAT_MESSAGE;
    }

    public User getUser() {
        return user;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    public String getMessageJsonOnWire() {
        return messageJson;
    }

    public boolean isOverlayOnWire() {
        return overlay;
    }

    /** Called by the wrapper that reads this packet; its fields are written back on encode. */
    public void setLastWrapper(WrapperPlayServerSystemChatMessage wrapper) {
        lastWrapper = wrapper;
    }

    void encode() {
        if (!reEncode || lastWrapper == null) return;
        messageJson = lastWrapper.getMessageJson();
        overlay = lastWrapper.isOverlay();
    }
}
