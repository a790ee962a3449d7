/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {

	PluginManager getPluginManager();

	Player getPlayer(String name);

	ConsoleCommandSender getConsoleSender();
}
