// Stand-in for the server API's Player. Every system message to it goes out as a SYSTEM_CHAT_MESSAGE
// packet through the PacketEvents listeners; what arrives is printed and kept in received().
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.User;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private boolean op;
    private final List<String> received = new ArrayList<>();

    public Player(Server server, String name, UUID id, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    /** Permissions default to op, as plugin.yml declares them. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        // The text, section signs included, becomes literal component text here, whereas the
        // server turns legacy colour codes into component formatting.
        sendSystemMessage(ComponentSerializer.toString(new TextComponent(message)), false);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Recorded directly without passing the packet listeners, whereas a server sends title
        // packets that PacketEvents listeners would see.
        arrive("title: " + title + " | subtitle: " + subtitle
                + " (fade-in " + fadeIn + ", stay " + stay + ", fade-out " + fadeOut + ")");
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            sendSystemMessage(ComponentSerializer.toString(components), type == ChatMessageType.ACTION_BAR);
        }
    }

    /** Sends a system message packet: overlay for the action bar, else chat. */
    public void sendSystemMessage(String json, boolean overlay) {
        PacketSendEvent event = new PacketSendEvent(new User(id), json, overlay);
        if (PacketEvents.getAPI() != null) PacketEvents.getAPI().getEventManager().callEvent(event);
        if (event.isCancelled()) return;
        arrive((event.isOverlayOnWire() ? "actionbar: " : "chat: ")
                + ComponentSerializer.deserialize(event.getMessageJsonOnWire()).toPlainText());
    }

    private void arrive(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }

    /** What reached this player, one line each, oldest first. */
    public List<String> received() {
        return received;
    }
}
