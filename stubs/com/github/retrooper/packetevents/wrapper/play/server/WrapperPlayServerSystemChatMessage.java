// Stand-in for PacketEvents' system chat wrapper: reads the packet's fields and holds changes until re-encoded.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;

public final class WrapperPlayServerSystemChatMessage {
    private String messageJson;
    private boolean overlay;

    public WrapperPlayServerSystemChatMessage(PacketSendEvent event) {
        messageJson = event.getMessageJsonOnWire();
        overlay = event.isOverlayOnWire();
        event.setLastWrapper(this);
    }

    public String getMessageJson() {
        return messageJson;
    }

    public void setMessageJson(String messageJson) {
        this.messageJson = messageJson;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }
}
