// Stand-in server: does the host's part for the plug-in and no more. It loads the plug-in that
// plugin.yml names, runs its scheduler, dispatches commands and sends players system messages.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.github.retrooper.packetevents.PacketEvents;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** A server with the "packetevents" plug-in installed or without it; plug-ins keep their data in pluginsFolder. */
    public Server(File pluginsFolder, boolean withPacketEvents) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
        PacketEvents.setAPI(withPacketEvents ? new PacketEvents() : null);
        if (withPacketEvents) pluginManager.addPlugin(() -> "packetevents");
    }

    /** Loads, without enabling, the plug-in that plugin.yml on the classpath names. */
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        // Only command names are registered, so plugin.yml aliases resolve to nothing here, unlike
        // Bukkit.
        if (description.get("commands") instanceof Map<?, ?> names) {
            for (Object command : names.keySet()) commands.put(command.toString(), new PluginCommand());
        }
        plugin.init(this, name, new File(pluginsFolder, name));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public Player addPlayer(String name, boolean op) {
        Player player = new Player(this, name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), op);
        players.put(player.getUniqueId(), player);
        return player;
    }

    /** Runs a typed command line, without its slash, through the executor its plug-in registered. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // The executor runs with no permission test here, whereas Bukkit first checks any
        // permission the command declares in plugin.yml.
        return command.getExecutor().onCommand(sender, command, words[0], args);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /**
     * One player online and the plug-in enabled; each line of standard input runs on the tick
     * thread: "/..." as a console command, "actionbar TEXT" as an action bar message, a line
     * starting with '{' as a JSON chat message and any other line as a text chat message.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), true);
        Player player = server.addPlayer("Steve", false);
        JavaPlugin plugin = server.loadPlugin();
        plugin.onEnable();
        CommandSender console = new CommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                System.out.println("[console] " + message);
            }
        };

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();

        boolean running = true;
        while (running) {
            // Read before draining: once the reader has ended, every line is already queued.
            running = reader.isAlive();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.startsWith("/")) {
                    server.dispatchCommand(console, line.substring(1));
                } else if (line.startsWith("actionbar ")) {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(line.substring(10)));
                } else if (line.startsWith("{")) {
                    player.sendSystemMessage(line, false);
                } else {
                    player.sendMessage(line);
                }
            }
            server.scheduler.tick();
            // A 50 ms sleep after each pass roughly follows the server's 20 ticks a second, with
            // handling time added on top.
            Thread.sleep(50);
        }
        plugin.onDisable();
        System.out.println("Server stopped.");
    }
}
