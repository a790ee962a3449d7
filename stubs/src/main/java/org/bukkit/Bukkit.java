/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.entity.Player;

public final class Bukkit {

	private static CraftServer server;

	public static void setServer(CraftServer running) {
		// Replaces an earlier server silently, where Bukkit throws if one is already set.
		server = running;
	}

	public static Server getServer() {
		return server;
	}

	public static void broadcastMessage(String message) {
		server.broadcastMessage(message);
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}

	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}
}
