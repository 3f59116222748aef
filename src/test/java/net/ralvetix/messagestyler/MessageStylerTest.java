/*
 * Runs the whole plug-in end to end on the stub server. Each test writes a config.yml, loads and
 * enables the plug-in, sends the player messages that pass through the packet listener and
 * advances scheduler ticks. It then compares the player's received lines and the captured log with
 * exact text. start must run first in every test, since it builds the server, player, plug-in and
 * log handler that the helpers use. A received line is a channel prefix such as "chat: " plus the
 * plain text, with section signs kept.
 */
package net.ralvetix.messagestyler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the plug-in does, run through the stand-in server as it loads and joins the plug-in. */
class MessageStylerTest {

    /**
     * A fresh plugins folder per test, so one test's config.yml never reaches another.
     */
    @TempDir
    Path plugins;

    private Server server;
    private Player player;
    private JavaPlugin plugin;
    /**
     * Every log record as "LEVEL message", in order; several tests compare the whole list, so an
     * added or reordered log line fails them.
     */
    private final List<String> log = new ArrayList<>();

    /** Enables the plug-in with this config.yml in its data folder, or the default one when null. */
    private void start(String config, boolean withPacketEvents) throws Exception {
        // The server comes first because its constructor installs itself as Bukkit's server and
        // sets or clears the PacketEvents API.
        server = new Server(plugins.toFile(), withPacketEvents);
        player = server.addPlayer("Steve", false);
        // Written before loading, so enabling reads this file in place of the default one.
        if (config != null) writeConfig(config);
        plugin = server.loadPlugin();
        // Attached before onEnable so the startup warnings and the rule count are captured.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        plugin.onEnable();
    }

    private void start(String config) throws Exception {
        start(config, true);
    }

    private void writeConfig(String config) throws Exception {
        // The folder carries the plug-in's name, because Server.loadPlugin gives each plug-in a
        // data folder named after it in plugin.yml.
        Files.createDirectories(plugins.resolve("MessageStyler"));
        Files.writeString(plugins.resolve("MessageStyler/config.yml"), config);
    }

    private void ticks(int count) {
        // Each pass runs one scheduler tick; rule durations count these ticks, 20 to a second.
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    private void asOp(String command) {
        // Op lasts only for this command, because the stub player's permissions follow op and
        // later steps expect a non-op player.
        player.setOp(true);
        server.dispatchCommand(player, command);
        player.setOp(false);
    }

    @Test
    void startWritesDefaultConfigHooksPacketsAndRegistersCommand() throws Exception {
        start(null);
        assertTrue(Files.exists(plugins.resolve("MessageStyler/config.yml")));
        assertTrue(log.contains("INFO Loaded 3 message rule(s)."), log.toString());
        // With the default rules this line does not arrive, which shows the listener is hooked;
        // the next test shows the same line arriving unchanged without PacketEvents.
        player.sendMessage("Welcome back, Steve");
        // help is not a subcommand, so only the usage line comes back.
        asOp("messagestyler help");
        assertEquals(List.of("chat: §7Usage: /messagestyler reload"), player.received());
    }

    @Test
    void withoutPacketEventsMessagesPassUnchanged() throws Exception {
        start(null, false);
        // The severe line is the only log entry and no rule count follows, so loading stops there.
        assertEquals(List.of("SEVERE PacketEvents not found - MessageStyler cannot work without it."), log);
        player.sendMessage("Welcome back, Steve");
        assertEquals(List.of("chat: Welcome back, Steve"), player.received());
    }

    @Test
    void afterDisableMessagesPassAndHoldsStop() throws Exception {
        start("rules: {gold: {match: Gold, replace: Shiny, to: actionbar, duration: 100}}");
        player.sendMessage("Gold");
        // The first Gold has arrived as Shiny on the action bar. After disabling, 120 ticks, past
        // the 100-tick duration, bring no resend or clear, and the second Gold reaches chat
        // unchanged.
        plugin.onDisable();
        ticks(120);
        player.sendMessage("Gold");
        assertEquals(List.of("actionbar: Shiny", "chat: Gold"), player.received());
    }

    @Test
    void matchRuleRewritesTextAndRawJsonFirstRuleWins() throws Exception {
        start("""
                rules:
                  first: {match: Hello, replace: "&aHi &zthere"}
                  second: {match: Hello, replace: Ignored}
                  green: {match: green, replace: "&2Green"}
                """);
        // A matching rule replaces the whole message, so "world" is gone, and only the first of
        // the two Hello rules applies; &a becomes §a while &z stays.
        player.sendMessage("Hello world");
        // The visible text is Go, yet the green rule fires because match also sees the raw JSON,
        // where the colour name appears.
        player.sendSystemMessage("{\"text\":\"Go\",\"color\":\"green\"}", false);
        player.sendMessage("Goodbye");
        assertEquals(List.of("chat: §aHi &zthere", "chat: §2Green", "chat: Goodbye"), player.received());
    }

    @Test
    void keyRuleHitsEveryNumberAndColourAndFillsArgs() throws Exception {
        // 27f86547 is the key of "You killed #"; a key is read in any case.
        start("rules: {kills: {key: 27F86547, replace: \"&6Kills {0}{1}\"}}");
        // {0} takes the 3, and {1}, with no second number, renders empty, giving "Kills 3".
        player.sendMessage("You killed 3");
        // &c is dropped in normalising, so this hits the same key with 12 as {0}.
        player.sendMessage("&cYou killed 12");
        // Two numbers give the pattern "You killed # of #", a different key, so this passes
        // unchanged.
        player.sendMessage("You killed 3 of 4");
        assertEquals(List.of("chat: §6Kills 3", "chat: §6Kills 12", "chat: You killed 3 of 4"),
                player.received());
    }

    @Test
    void actionBarHoldResendsClearsAndIsReplaced() throws Exception {
        start("""
                inspect-action-bar: true
                rules: {gold: {match: Gold, replace: "&6Gold!", to: actionbar, duration: 100}}
                """);
        player.sendMessage("Gold");
        // At tick 39 only the first send has arrived.
        ticks(39);
        assertEquals(List.of("actionbar: §6Gold!"), player.received());
        // By tick 100 the resends at ticks 40 and 80 have arrived as "Gold!" without the §6, and
        // the clear has sent an empty bar.
        ticks(61);
        assertEquals(List.of("actionbar: §6Gold!", "actionbar: Gold!", "actionbar: Gold!", "actionbar: "),
                player.received());
        ticks(100);
        // Once the bar is cleared, the hold sends nothing more.
        assertEquals(4, player.received().size());

        player.received().clear();
        player.sendMessage("Gold");
        ticks(30);
        player.sendMessage("Gold");
        // The first hold would resend at 40 and clear at 100; the second resends at 70 and 110 and clears at 130.
        ticks(99);
        // This is two originals, then the second hold's resends at 70 and 110; nothing from the
        // first hold arrives after tick 30, so the newer Gold replaced it.
        assertEquals(List.of("actionbar: §6Gold!", "actionbar: §6Gold!", "actionbar: Gold!", "actionbar: Gold!"),
                player.received());
    }

    @Test
    void titleAndSubtitleReplaceChatWithTimings() throws Exception {
        start("""
                title-times: {fade-in: 1, stay: 2, fade-out: 3}
                rules:
                  death: {match: You died, to: title, replace: "&cDead", fade-in: 5, stay: 20, fade-out: 7}
                  level: {match: Level up, to: Sub-Title, replace: "Up {0}"}
                """);
        player.sendMessage("You died");
        player.sendMessage("Level up 4");
        // Nothing arrives yet: both messages are kept out of chat and their titles wait for the
        // next tick.
        assertEquals(List.of(), player.received());
        ticks(1);
        // The death rule's own timings override title-times, while the subtitle rule has none of
        // its own and takes 1, 2 and 3. The half of each title that no rule fills is empty, and
        // {0} takes the 4.
        assertEquals(List.of("title: §cDead | subtitle:  (fade-in 5, stay 20, fade-out 7)",
                "title:  | subtitle: Up 4 (fade-in 1, stay 2, fade-out 3)"), player.received());
    }

    @Test
    void noneCancelAndReplaceNoneHideTheMessage() throws Exception {
        start("""
                rules:
                  a: {match: Alpha, to: none}
                  b: {match: Beta, cancel: true, replace: shown}
                  c: {match: Gamma, replace: " NONE "}
                """);
        // Alpha goes to none, Beta is cancelled despite its replace text, and Gamma's replace of
        // NONE hides it even with spaces around it.
        for (String text : List.of("Alpha", "Beta", "Gamma", "Delta")) player.sendMessage(text);
        ticks(1);
        // Only Delta, which no rule matches, arrives; the tick shows the others are not merely
        // delayed.
        assertEquals(List.of("chat: Delta"), player.received());
    }

    @Test
    void actionBarMessagesAreOnlyHandledWithInspectActionBar() throws Exception {
        String rules = "rules: {coins: {match: Gold, replace: Coins}}\n";
        start(rules);
        // Without inspect-action-bar this overlay message passes untouched.
        player.sendSystemMessage("{\"text\":\"Gold\"}", true);
        writeConfig("inspect-action-bar: true\n" + rules);
        asOp("messagestyler reload");
        player.sendSystemMessage("{\"text\":\"Gold\"}", true);
        // After reload the same overlay is rewritten to Coins and arrives as chat, since the rule
        // names no target.
        assertEquals(List.of("actionbar: Gold", "chat: §7MessageStyler reloaded, 1 rule(s) active.", "chat: Coins"),
                player.received());
    }

    @Test
    void debugLogsKeysOnceUntilReloadAndHonoursIgnores() throws Exception {
        // debug-ignore holds the key of "You killed #" and the plain word Secret.
        String config = "debug: true\ndebug-ignore: [27f86547, Secret]\nrules: {x: {match: Hello, replace: Hi}}\n";
        start(config);
        String line = "INFO [" + MessageKey.hash("You have # coins") + "] \"You have # coins\"  args=[12.5]  (no rule)";
        player.sendMessage("You  have §a12.5 coins");
        player.sendMessage("You have 3 coins");
        player.sendMessage("You killed 3");
        player.sendMessage("Secret 7");
        // subList skips the startup rule count. Both coin lines share one key, so only the first
        // is logged, and the killed and Secret lines are ignored.
        assertEquals(List.of(line), log.subList(1, log.size()));
        asOp("messagestyler reload");
        player.sendMessage("You have 3 coins");
        // Reload forgets which keys were logged, so the key is logged again, now with argument 3.
        assertEquals(line.replace("12.5", "3"), log.get(log.size() - 1));

        writeConfig(config + "debug-once: false\n");
        asOp("messagestyler reload");
        log.clear();
        player.sendMessage("Hello");
        player.sendMessage("Hello");
        // With debug-once false each repeat is logged again, and a matched message names its rule.
        assertEquals(2, log.size(), log.toString());
        assertTrue(log.get(0).endsWith("(matched rule 'x')"), log.get(0));
    }

    @Test
    void reloadCommandChecksPermissionUsageAndReloads() throws Exception {
        start("rules: {a: {match: Hello, replace: Hi}}");
        writeConfig("rules: {a: {match: Hello, replace: Hey}, b: {match: Bye, to: none}}");
        // Without op the reload is refused, so Hello still becomes Hi.
        server.dispatchCommand(player, "messagestyler reload");
        player.sendMessage("Hello");
        asOp("messagestyler");
        // The command name and the subcommand are both read in any case; the reload picks up the
        // two rules written above.
        asOp("MessageStyler RELOAD");
        player.sendMessage("Hello");
        assertEquals(List.of("chat: §cYou don't have permission to do that.", "chat: Hi",
                "chat: §7Usage: /messagestyler reload", "chat: §7MessageStyler reloaded, 2 rule(s) active.",
                "chat: Hey"), player.received());

        PluginCommand command = plugin.getCommand("messagestyler");
        String[] args = {"RE"};
        // A non-op gets no completions.
        assertEquals(List.of(), command.getTabCompleter().onTabComplete(player, command, "messagestyler", args));
        player.setOp(true);
        // As op, the prefix RE completes to reload regardless of case, and an unrelated prefix
        // completes to nothing.
        assertEquals(List.of("reload"), command.getTabCompleter().onTabComplete(player, command, "messagestyler", args));
        assertEquals(List.of(), command.getTabCompleter().onTabComplete(player, command, "messagestyler", new String[] {"x"}));
    }

    @Test
    void ruleLoadingWarnsSkipsAndFallsBack() throws Exception {
        start("""
                rules:
                  empty: {replace: x}
                  both: {key: 27f86547, match: Hello, replace: Key}
                  odd: {match: Odd, to: sideways, replace: Chat}
                  bare-title: {match: Bare, to: title}
                  short: {match: Short, to: actionbar, duration: 3}
                """);
        // Each bad rule gets one warning, in file order; empty and bare-title are skipped, while
        // both, odd and short load, making three.
        assertEquals(List.of(
                "WARNING Rule 'empty' needs either 'match' or 'key' - skipped.",
                "WARNING Rule 'both' sets both 'key' and 'match'. 'key' takes priority and 'match' will be ignored.",
                "WARNING Rule 'odd' has an unknown 'to' value: 'sideways'. Valid values are chat, actionbar, title, "
                        + "subtitle, none. Falling back to chat.",
                "WARNING Rule 'bare-title' sends to title but has no 'replace' text - skipped.",
                "WARNING Rule 'short' has duration: 3 ticks, which is under a quarter of a second. Duration is "
                        + "measured in ticks (20 = 1 second) - did you mean 60?",
                "INFO Loaded 3 message rule(s)."), log);
        // Hello passes because the both rule matches by key only; You killed 2 hits that key, Odd
        // falls back to chat, and Bare's rule was skipped.
        for (String text : List.of("Hello", "You killed 2", "Odd", "Bare")) player.sendMessage(text);
        ticks(1);
        assertEquals(List.of("chat: Hello", "chat: Key", "chat: Chat", "chat: Bare"), player.received());
    }
}
