/*
 * Intercepts outgoing system chat packets, runs each one's JSON through MessageKey analysis, and
 * asks MessageStyler for the first matching rule. A matching rule either cancels the packet,
 * cancels it and sends a title instead, or rewrites its text and overlay flag in place. Overlay
 * packets the plugin sent itself spend one credit and pass untouched. The handle returned by
 * register is the one unregister later needs.
 */
package net.ralvetix.messagestyler;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage;

import java.util.UUID;

/**
 * The PacketEvents side: inspects every outgoing system message and
 * rewrites the ones that match a rule.
 */
final class StylerListener extends PacketListenerAbstract {

    private final MessageStyler plugin;

    private StylerListener(MessageStyler plugin) {
        super(PacketListenerPriority.NORMAL);
        this.plugin = plugin;
    }

    static PacketListenerCommon register(MessageStyler plugin) {
        return PacketEvents.getAPI().getEventManager().registerListener(new StylerListener(plugin));
    }

    static void unregister(PacketListenerCommon listener) {
        PacketEvents.getAPI().getEventManager().unregisterListener(listener);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Skipping packets an earlier listener cancelled means no rule acts on a message that will
        // never be shown.
        if (event.isCancelled()) return;

        if (event.getPacketType() != PacketType.Play.Server.SYSTEM_CHAT_MESSAGE) return;
        // Cheap check before wrapping the packet, so an empty rule set costs almost nothing per
        // message.
        if (!plugin.hasRules()) return;

        WrapperPlayServerSystemChatMessage packet = new WrapperPlayServerSystemChatMessage(event);

        boolean overlay = packet.isOverlay();

        User user = event.getUser();
        // With no user, the own-send check, titles and action bar holds are all skipped.
        UUID player = user == null ? null : user.getUUID();

        // Overlay messages the plugin sent itself pass through untouched,
        // and other overlay messages are only handled when
        // inspect-action-bar is enabled.
        if (overlay && player != null && plugin.consumeOwnSend(player)) return;
        // This check comes after consumeOwnSend, so each own send spends its credit even when
        // inspection is off, rather than leaving credits behind.
        if (overlay && !plugin.inspectActionBar()) return;

        String messageJson;
        try {
            messageJson = packet.getMessageJson();
        } catch (Throwable t) {
            // If the JSON cannot be read, the packet goes out unchanged.
            return;
        }

        // One analysis serves both rule matching and the {0} style argument substitution.
        MessageKey.Analysis analysis = MessageKey.analyse(messageJson);
        MessageStyler.Rule rule = plugin.findMatch(messageJson, analysis);
        if (rule == null) return;

        switch (rule.channel()) {
            case NONE -> event.setCancelled(true);

            case TITLE, SUBTITLE -> {
                // The packet cannot become a title, so it's cancelled
                // and the title is sent through the title API instead.
                event.setCancelled(true);
                if (player != null) {
                    plugin.sendTitle(player, rule, plugin.replacementTextFor(rule, analysis));
                }
            }

            default -> {
                // Chat or action bar
                boolean wantOverlay = rule.channel() == MessageStyler.Channel.ACTION_BAR;
                // The packet is re-encoded only when the overlay flag or the text actually
                // changed.
                boolean changed = false;

                // Move the message to the rule's channel if it arrived on the other one.
                if (wantOverlay != overlay) {
                    packet.setOverlay(wantOverlay);
                    changed = true;
                }

                String replacementJson = plugin.replacementJsonFor(rule, analysis);
                if (replacementJson != null) {
                    try {
                        packet.setMessageJson(replacementJson);
                        changed = true;
                    } catch (Throwable t) {
                        plugin.getLogger().warning("Failed to rewrite message: " + t.getMessage());
                    }
                }

                if (changed) event.markForReEncode(true);

                // Example: duration 100 resends the text at ticks 40 and 80 and clears it at 100;
                // a rule with no replace text holds an empty bar.
                if (wantOverlay && player != null) {
                    plugin.scheduleActionBarDuration(player, rule,
                            plugin.replacementTextFor(rule, analysis));
                }
            }
        }
    }
}
