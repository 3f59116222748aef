// Stand-in for the server API's PluginCommand: a command from plugin.yml and the handlers a plug-in gives it.
package org.bukkit.command;

public final class PluginCommand extends Command {
    /**
     * Null until setExecutor here; Bukkit's PluginCommand starts with its owning plug-in as
     * executor and falls back to it.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }
}
