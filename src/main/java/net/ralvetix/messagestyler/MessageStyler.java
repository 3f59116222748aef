package net.ralvetix.messagestyler;

import com.github.retrooper.packetevents.event.PacketListenerCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spigot plugin side. Loads config, owns the rules, and runs the
 * action bar timers. The packet interception itself lives in
 * {@link StylerListener}.
 */
public class MessageStyler extends JavaPlugin {

    /**
     * How often a held action bar is resent, in ticks (20 ticks = 1 second).
     */
    private static final long RESEND_PERIOD_TICKS = 40L;

    /**
     * Matches "{0}", "{12}" and so on. A bare '{' or "{x}" stays literal.
     */
    private static final Pattern ARG_TOKEN = Pattern.compile("\\{(\\d+)}");

    /** Replaced whole by a reload and never changed in place, as packet threads read it. */
    private volatile List<Rule> rules = new ArrayList<>();
    private boolean inspectActionBar;
    private boolean debug;
    private boolean debugOnce;
    private List<String> debugIgnore = new ArrayList<>();
    /**
     * The packet listener calls logDebug, so this set and the maps below are also reached from
     * scheduler tasks.
     */
    private final Set<String> debugSeen = Collections.synchronizedSet(new HashSet<>());
    private int defaultFadeIn;
    private int defaultStay;
    private int defaultFadeOut;
    private PacketListenerCommon listener;

    /** Per-player timers keeping an action bar replacement held. */
    private final Map<UUID, DurationTasks> durationTasks = new ConcurrentHashMap<>();
    /** Overlay messages sent by us, per player, so the listener lets them through. */
    private final Map<UUID, AtomicInteger> ownSends = new ConcurrentHashMap<>();
    private record DurationTasks(BukkitTask repeat, BukkitTask clear) {
        /** Stops both timers. Either may be null - no repeater when the hold is short. */
        void cancel() {
            if (repeat != null) repeat.cancel();
            if (clear != null) clear.cancel();
        }
    }

    /** What a rule should do with a message once it matches. */
    enum Channel {
        CHAT, ACTION_BAR, TITLE, SUBTITLE, NONE;

        static Channel parse(String s) {
            if (s == null) return null;
            // Separators are removed before matching, so "Action-Bar" and "action_bar" both parse.
            // Unknown text gives null, which loadRules treats as chat.
            return switch (s.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "")) {
                case "chat", "message" -> CHAT;
                case "actionbar", "hotbar", "overlay" -> ACTION_BAR;
                case "title" -> TITLE;
                case "subtitle" -> SUBTITLE;
                case "none", "hidden", "cancel", "delete" -> NONE;
                default -> null;
            };
        }
    }

    /**
     * A "when you see this message, show players that instead" rule, already
     * parsed and ready.
     *
     * @param match             plain text that triggers it - matched against the plain text and raw JSON
     * @param replacementJson   ready JSON for chat/action bar, or null when not used
     * @param replacementLegacy legacy-coloured replacement, the title sender uses this
     * @param usesArgs          whether the replacement carries {0} style placeholders
     * @param channel           where the replacement should be shown
     * @param fadeIn            title timing in ticks when it is a title
     * @param stay              title timing in ticks when it is a title
     * @param fadeOut           title timing in ticks when it is a title
     * @param durationTicks     ticks to hold an action bar replacement; 0 for none
     */
    record Rule(String name, String match, String key, String replacementJson, String replacementLegacy,
                boolean usesArgs, Channel channel,
                int fadeIn, int stay, int fadeOut, int durationTicks) {}

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Loaded before the dependency check, so config warnings still appear when PacketEvents is
        // absent.
        loadRules();

        if (Bukkit.getPluginManager().getPlugin("packetevents") == null) {
            getLogger().severe("PacketEvents not found - MessageStyler cannot work without it.");
            return;
        }

        // A failed hook still lets the command register below; the plugin then loads rules but
        // never sees packets.
        try {
            this.listener = StylerListener.register(this);
            getLogger().info("Loaded " + rules.size() + " message rule(s).");
        } catch (Throwable t) {
            getLogger().severe("Failed to hook into PacketEvents: " + t.getMessage());
        }

        if (getCommand("messagestyler") != null) {
            MessageStylerCommand handler = new MessageStylerCommand();
            getCommand("messagestyler").setExecutor(handler);
            getCommand("messagestyler").setTabCompleter(handler);
        }
    }

    @Override
    public void onDisable() {
        // Timers are cancelled before the map is cleared, so no hold keeps firing after disable.
        for (DurationTasks tasks : durationTasks.values()) tasks.cancel();
        durationTasks.clear();
        ownSends.clear();
        if (listener != null) {
            try {
                StylerListener.unregister(listener);
            } catch (Throwable t) {
                getLogger().warning("Failed to unregister packet listener: " + t.getMessage());
            }
            listener = null;
        }
        rules = new ArrayList<>();
    }

    /**
     * Parses the config into ready to use rules. Replacement text is
     * coloured and converted to JSON here, once, rather than per message.
     */
    private void loadRules() {
        // Built aside and swapped in whole, so a reload replaces the rules instead of appending to
        // them and the listener never sees a partial set.
        List<Rule> loaded = new ArrayList<>();
        inspectActionBar = getConfig().getBoolean("inspect-action-bar", false);

        debug = getConfig().getBoolean("debug", false);
        debugOnce = getConfig().getBoolean("debug-once", true);
        debugIgnore = getConfig().getStringList("debug-ignore");
        // After a reload, debug-once logs each key again.
        debugSeen.clear();

        defaultFadeIn = getConfig().getInt("title-times.fade-in", 10);
        defaultStay = getConfig().getInt("title-times.stay", 40);
        defaultFadeOut = getConfig().getInt("title-times.fade-out", 10);
        ConfigurationSection rulesSection = getConfig().getConfigurationSection("rules");
        if (rulesSection == null) {
            rules = loaded;
            return;
        }

        for (String name : rulesSection.getKeys(false)) {
            ConfigurationSection rule = rulesSection.getConfigurationSection(name);
            if (rule == null) continue;
            String key = rule.getString("key");
            String match = rule.getString("match");
            boolean hasKey = key != null && !key.isEmpty();
            boolean hasMatch = match != null && !match.isEmpty();
            if (!hasMatch && !hasKey) {
                getLogger().warning("Rule '" + name + "' needs either 'match' or 'key' - skipped.");
                continue;
            }
            if (hasMatch && hasKey) {
                getLogger().warning("Rule '" + name + "' sets both 'key' and 'match'. "
                        + "'key' takes priority and 'match' will be ignored.");
            }

            String replacement = rule.getString("replace");

            // "to" picks the channel; unknown values fall back to chat.
            String toValue = rule.getString("to");
            Channel channel = Channel.parse(toValue);
            if (channel == null) {
                if (toValue != null && !toValue.trim().isEmpty()) {
                    getLogger().warning("Rule '" + name + "' has an unknown 'to' value: '"
                            + toValue + "'. Valid values are chat, actionbar, title, "
                            + "subtitle, none. Falling back to chat.");
                }
                channel = Channel.CHAT;
            }

            // "cancel: true" or "replace: none" removes the message.
            if (rule.getBoolean("cancel", false)
                    || (replacement != null && replacement.trim().equalsIgnoreCase("none"))) {
                channel = Channel.NONE;
                replacement = null;
            }

            // Titles need text or there's nothing to show; chat and action bar
            // can still act purely as a filter with no replacement at all.
            if ((channel == Channel.TITLE || channel == Channel.SUBTITLE) && replacement == null) {
                getLogger().warning("Rule '" + name + "' sends to " + channel.name().toLowerCase(Locale.ROOT)
                        + " but has no 'replace' text - skipped.");
                continue;
            }

            String replacementLegacy = replacement == null ? null : color(replacement);
            String replacementJson = replacementLegacy == null ? null : toJsonComponent(replacementLegacy);
            int duration = rule.getInt("duration", 0);
            // Example: "duration: 3" is three ticks, and the warning suggests 60.
            if (duration > 0 && duration < 5) {
                getLogger().warning("Rule '" + name + "' has duration: " + duration
                        + " ticks, which is under a quarter of a second. Duration is measured "
                        + "in ticks (20 = 1 second) - did you mean " + (duration * 20) + "?");
            }

            // The key is lowercased to match the lowercase hex that MessageKey.hash produces.
            // usesArgs is true for any '{', and applyArgs leaves non-placeholder braces alone.
            loaded.add(new Rule(name, match, hasKey ? key.trim().toLowerCase(Locale.ROOT) : null,
                    replacementJson, replacementLegacy,
                    replacementLegacy != null && replacementLegacy.indexOf('{') >= 0,
                    channel,
                    rule.getInt("fade-in", defaultFadeIn),
                    rule.getInt("stay", defaultStay),
                    rule.getInt("fade-out", defaultFadeOut),
                    duration));
        }
        rules = loaded;
    }

    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /** Serialises legacy-formatted text into a chat component JSON string. */
    private static String toJsonComponent(String legacy) {
        return "{\"text\":\"" + escapeJson(legacy) + "\"}";
    }

    /**
     * The section sign is above 0x20 and passes through unchanged, so legacy colour codes stay in
     * the JSON text.
     */
    private static String escapeJson(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Remaining control characters become \\u escapes.
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * {@code key} rules are compared with the message's key, {@code match}
     * rules with the plain text or, as a fallback, the raw JSON.
     *
     * Rules are checked in the order written in the config; the first
     * matching rule wins.
     */
    Rule findMatch(String messageJson, MessageKey.Analysis analysis) {
        if (messageJson == null || messageJson.isEmpty()) return null;
        for (Rule rule : rules) {
            // A key rule never falls back to its match text, even when both are set.
            if (rule.key() != null) {
                if (rule.key().equals(analysis.key())) {
                    logDebug(analysis, "matched rule '" + rule.name() + "'");
                    return rule;
                }
            } else if (analysis.plainText().contains(rule.match())
                    || messageJson.contains(rule.match())) {
                logDebug(analysis, "matched rule '" + rule.name() + "'");
                return rule;
            }
        }
        logDebug(analysis, "no rule");
        return null;
    }

    /**
     * Writes a message's key to the console when debug is on, so keys can
     * be read straight out of the log instead of guessed.
     */
    private void logDebug(MessageKey.Analysis analysis, String outcome) {
        if (!debug) return;
        // An ignore entry mutes a message by exact key or by a substring of its plain text.
        for (String ignore : debugIgnore) {
            if (ignore != null && !ignore.isEmpty()
                    && (analysis.key().equals(ignore) || analysis.plainText().contains(ignore))) {
                return;
            }
        }
        // add returns false for a key already logged, so with debug-once each key appears once
        // until the next reload.
        if (debugOnce && !debugSeen.add(analysis.key())) return;

        String args = analysis.args().isEmpty() ? "" : "  args=" + analysis.args();
        getLogger().info("[" + analysis.key() + "] \"" + analysis.normalised() + "\"" + args + "  (" + outcome + ")");
    }

    /**
     * Returns a ready JSON component with the message's current numbers
     * dropped in, for rewriting an outgoing packet.
     */
    String replacementJsonFor(Rule rule, MessageKey.Analysis analysis) {
        // A null result leaves the packet's text as it was, which is how filter-only chat and
        // action bar rules work.
        if (rule.replacementLegacy() == null) return null;
        if (!rule.usesArgs()) return rule.replacementJson();
        return toJsonComponent(applyArgs(rule.replacementLegacy(), analysis));
    }

    /**
     * Plain text version of the replacement, for the title API which
     * works with strings rather than components.
     */
    String replacementTextFor(Rule rule, MessageKey.Analysis analysis) {
        if (rule.replacementLegacy() == null) return "";
        return rule.usesArgs() ? applyArgs(rule.replacementLegacy(), analysis) : rule.replacementLegacy();
    }

    /**
     * Swaps {@code {0}} style placeholders for the numbers pulled out of
     * the current message; unknown indexes become empty.
     */
    private static String applyArgs(String replacement, MessageKey.Analysis analysis) {
        List<String> args = analysis.args();
        Matcher m = ARG_TOKEN.matcher(replacement);
        StringBuilder out = new StringBuilder(replacement.length());
        while (m.find()) {
            String value = "";
            try {
                // A run of digits too long for an int lands in the catch below and becomes empty.
                int index = Integer.parseInt(m.group(1));
                if (index >= 0 && index < args.size()) value = args.get(index);
            } catch (NumberFormatException ignored) {
            }
            // quoteReplacement keeps a '$' or '\' in a value from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Shows the replacement as a title or subtitle, on the main thread.
     */
    void sendTitle(UUID player, Rule rule, String replacement) {
        // The player is looked up again inside the task because they may have left by the time it
        // runs.
        Bukkit.getScheduler().runTask(this, () -> {
            Player target = Bukkit.getPlayer(player);
            if (target == null || !target.isOnline()) return;
            target.sendTitle(
                    rule.channel() == Channel.TITLE ? replacement : "",
                    rule.channel() == Channel.SUBTITLE ? replacement : "",
                    rule.fadeIn(), rule.stay(), rule.fadeOut());
        });
    }

    /**
     * Keeps an action bar replacement up for a set span of ticks.
     *
     * The replacement is resent every {@link #RESEND_PERIOD_TICKS} ticks
     * and cleared when the span ends. A new hold for the same player
     * replaces any earlier one.
     */
    void scheduleActionBarDuration(UUID player, Rule rule, String replacement) {
        int holdTicks = rule.durationTicks();
        if (holdTicks <= 0) return;

        if (debug) getLogger().info("Rule '" + rule.name()
                + "' holding action bar for " + holdTicks + " ticks for " + player);

        // Stops any earlier hold first, so its clear task cannot wipe this newer message early.
        cancelDuration(player);

        BukkitTask repeat = null;
        // The first resend comes one period in, because the triggering packet already shows the
        // text. For example, with a 100 tick hold it resends at 40 and 80 and clears at 100. A 30
        // tick hold only clears.
        if (holdTicks > RESEND_PERIOD_TICKS) {
            repeat = getServer().getScheduler().runTaskTimer(this, () -> {
                Player target = getServer().getPlayer(player);
                if (target == null || !target.isOnline()) {
                    cancelDuration(player);
                    return;
                }
                sendOwnActionBar(target, replacement);
            }, RESEND_PERIOD_TICKS, RESEND_PERIOD_TICKS);
        }
        BukkitTask clear = getServer().getScheduler().runTaskLater(this, () -> {
            // cancelDuration also stops the repeater and drops the map entry.
            clearActionBar(player);
            cancelDuration(player);
        }, holdTicks);

        durationTasks.put(player, new DurationTasks(repeat, clear));
    }

    /**
     * Wipes the action bar by sending an empty overlay, marked as our own.
     */
    private void clearActionBar(UUID player) {
        if (debug) getLogger().info("Clearing action bar for " + player);
        Player target = getServer().getPlayer(player);
        if (target == null || !target.isOnline()) return;
        sendOwnActionBar(target, "");
    }

    /** Ends any hold on this player's action bar. */
    private void cancelDuration(UUID player) {
        DurationTasks tasks = durationTasks.remove(player);
        if (tasks != null) tasks.cancel();
    }

    /**
     * Sends an overlay message and marks it as ours, so the listener
     * lets it through instead of acting on it again.
     */
    private void sendOwnActionBar(Player target, String legacy) {
        // The credit is added before the send, so it exists by the time the listener sees the
        // packet. A counter rather than a flag covers several sends in flight.
        ownSends.computeIfAbsent(target.getUniqueId(), k -> new AtomicInteger()).incrementAndGet();
        target.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(legacy));
    }

    /**
     * True (and spends a credit) when the next overlay message to this
     * player is one we sent ourselves.
     */
    boolean consumeOwnSend(UUID player) {
        AtomicInteger credits = ownSends.get(player);
        // An unknown player, or one with no credits, gets false, so the overlay is treated as a
        // normal message.
        if (credits == null || credits.get() <= 0) return false;
        credits.decrementAndGet();
        return true;
    }

    boolean inspectActionBar() {
        return inspectActionBar;
    }

    boolean hasRules() {
        return !rules.isEmpty();
    }

    private final class MessageStylerCommand implements CommandExecutor, TabCompleter {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // The permission is checked before the arguments, so unpermitted senders never see the
            // usage line.
            if (!sender.hasPermission("messagestyler.reload")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");
                return true;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                loadRules();
                sender.sendMessage(ChatColor.GRAY + "MessageStyler reloaded, " + rules.size() + " rule(s) active.");
                return true;
            }
            sender.sendMessage(ChatColor.GRAY + "Usage: /" + label + " reload");
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
            if (args.length == 1 && sender.hasPermission("messagestyler.reload")
                    && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
                return List.of("reload");
            }
            return List.of();
        }
    }
}
