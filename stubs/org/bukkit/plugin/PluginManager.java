// Stand-in for the server API's PluginManager: the plug-ins the stand-in server has loaded, by name.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        // Exact match only, whereas Bukkit's getPlugin first turns spaces in the name into
        // underscores.
        return plugins.get(name);
    }
}
