/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

	String getName();

	String getDisplayName();

	double getHealth();

	int getFoodLevel();

	float getExp();

	GameMode getGameMode();

	InetSocketAddress getAddress();

	World getWorld();

	UUID getUniqueId();

	boolean isOp();

	boolean hasPermission(String name);

	boolean isOnline();

	void chat(String message);

	void kickPlayer(String message);
}
