/* Stand-in for the Bukkit server's player, written for this plug-in: not CraftBukkit itself. */
package org.bukkit.craftbukkit.v1_12_R1.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {

	/** The server's own player object, where the ping is kept. */
	public static class EntityPlayer {
		public int ping;
	}

	private final CraftServer server;
	private final String name;
	private final EntityPlayer handle = new EntityPlayer();
	private final Set<String> permissions = new HashSet<>();
	private boolean op;

	/** A player from the words "join <name> [op] [ping=<ms>] [<permission> ...]". */
	public CraftPlayer(CraftServer server, String[] join) {
		this.server = server;
		this.name = join[1];
		for (int i = 2; i < join.length; i++) {
			if (join[i].equals("op")) {
				op = true;
			} else if (join[i].startsWith("ping=")) {
				handle.ping = Integer.parseInt(join[i].substring(5));
			} else {
				permissions.add(join[i]);
			}
		}
	}

	public EntityPlayer getHandle() {
		return handle;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public double getHealth() {
		// Health, food, experience, game mode, address and world are fixed for every player.
		return 20.0;
	}

	@Override
	public int getFoodLevel() {
		return 20;
	}

	@Override
	public float getExp() {
		return 0.0f;
	}

	@Override
	public GameMode getGameMode() {
		return GameMode.SURVIVAL;
	}

	@Override
	public InetSocketAddress getAddress() {
		return new InetSocketAddress("127.0.0.1", 54321);
	}

	@Override
	public World getWorld() {
		return () -> "world";
	}

	@Override
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(name.getBytes());
	}

	@Override
	public boolean isOp() {
		return op;
	}

	@Override
	public boolean hasPermission(String permission) {
		// An op gets no permission here; in Bukkit an op holds every permission whose default is
		// op, as undefined ones are.
		return permissions.contains(permission);
	}

	@Override
	public boolean isOnline() {
		return server.getPlayer(name) == this;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	@Override
	public void chat(String message) {
		server.chat(this, message);
	}

	@Override
	public void kickPlayer(String message) {
		server.kick(this, message);
	}
}
