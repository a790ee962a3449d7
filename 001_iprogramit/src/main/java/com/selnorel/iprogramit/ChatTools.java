package com.selnorel.iprogramit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatTools {

	static Class<?> craftPlayerClass;

	/**
	 * Replaces the placeholders in the input String with the values of the
	 * given player, with an optional custom player name for %p%, and
	 * translates '&' colour codes.
	 */
	public static String getPlaceHolders(String input, Player player,
			String customPlayer) {
		if (player != null) {
			String mod = input;
			// customPlayer must not be null. An empty string means the player's own name is used.
			if (customPlayer.equalsIgnoreCase("")) {
				mod = mod.replace("%p%", player.getName());
			} else {
				mod = mod.replace("%p%", customPlayer);

			}
			mod = mod.replace("%health%", Double.toString(player.getHealth()));
			mod = mod.replace("%food%",
					Integer.toString(player.getFoodLevel()));
			mod = mod.replace("%exp%", Float.toString(player.getExp()));
			mod = mod.replace("%gm%", player.getGameMode().toString());
			// Drops the '/' that InetSocketAddress.toString() puts before the address.
			mod = mod.replace("%ip%",
					player.getAddress().toString().replace("/", ""));
			mod = mod.replace("%world%", player.getWorld().getName());
			mod = mod.replace("%ping%", Integer.toString(ChatTools.getPing(player)));
			mod = mod.replace("%dn%", player.getDisplayName());
			// Runs after substitution, so '&' codes inside inserted values such as display names
			// are translated too.
			mod = ChatColor.translateAlternateColorCodes('&', mod);
			input = mod;
		}
		return input;
	}

	/**
	 * Replaces the placeholders in the input String with the values of the
	 * given sender, with an optional custom player name for %p%, and
	 * translates '&' colour codes. Senders that are not players get console
	 * values.
	 */
	public static String getPlaceHolders(String input, CommandSender sender,
			String customPlayer) {
		if (sender instanceof Player) {
			String mod = input;
			Player player = (Player) sender;
			if (customPlayer.equalsIgnoreCase("")) {
				mod = mod.replace("%p%", player.getName());
			} else {
				mod = mod.replace("%p%", customPlayer);

			}
			mod = mod.replace("%health%", Double.toString(player.getHealth()));
			mod = mod.replace("%food%",
					Integer.toString(player.getFoodLevel()));
			mod = mod.replace("%exp%", Float.toString(player.getExp()));
			mod = mod.replace("%gm%", player.getGameMode().toString());
			mod = mod.replace("%ip%",
					player.getAddress().toString().replace("/", ""));
			mod = mod.replace("%world%", player.getWorld().getName());
			mod = mod.replace("%ping%", Integer.toString(ChatTools.getPing(player)));
			mod = mod.replace("%dn%", player.getDisplayName());
			mod = ChatColor.translateAlternateColorCodes('&', mod);
			input = mod;
		} else {
			String mod = input;
			if (customPlayer.equalsIgnoreCase("")) {
				mod = mod.replace("%p%", "CONSOLE");
			} else {
				mod = mod.replace("%p%", customPlayer);

			}
			mod = mod.replace("%health%", "NA");
			mod = mod.replace("%food%", "NA");
			mod = mod.replace("%exp%", "NA");
			mod = mod.replace("%gm%", "NA");
			mod = mod.replace("%ip%", "NA");
			mod = mod.replace("%world%", "NA");
			// Matches the 0 that getPing returns when it cannot read a ping.
			mod = mod.replace("%ping%", "0");
			mod = mod.replace("%dn%", "CONSOLE");
			mod = ChatColor.translateAlternateColorCodes('&', mod);
			input = mod;
		}
		return input;

	}

	/**
	 * Sends 99 blank lines to all players
	 */
	public static void writeBlankLines() {
		// Runs for i = 1 to 99, so 99 lines are sent.
		for (int i = 1; i < 100; i++) {
			Bukkit.broadcastMessage("");
		}
	}

	/**
	 * Finds a string and replaces all occurrences. May be used with optional
	 * capitalization or not. eg. (string we want to replace, string we want in
	 * place instead, total string we are finding/replacing in, whether its case
	 * sensitive or not)
	 */
	public static String replaceAll(String findtxt, String replacetxt,
			String str, boolean isCaseInsensitive) {
		if (str == null) {
			return null;
		}
		if ((findtxt == null) || (findtxt.length() == 0)) {
			return str;
		}
		// A search string longer than the input can never match.
		if (findtxt.length() > str.length()) {
			return str;
		}
		int counter = 0;
		String thesubstr = "";
		// Keeps counter + findtxt.length() within bounds for the substring call.
		while ((counter < str.length())
				&& (str.substring(counter).length() >= findtxt.length())) {
			thesubstr = str.substring(counter, counter + findtxt.length());
			if (isCaseInsensitive) {
				if (thesubstr.equalsIgnoreCase(findtxt)) {
					str = str.substring(0, counter) + replacetxt
							+ str.substring(counter + findtxt.length());
					// The cursor skips past the inserted text so it is never searched again.
					// Replacing "a" with "aa" in "a" gives "aa" and stops, rather than looping
					// forever.
					counter += replacetxt.length();
				} else {
					counter++;
				}
			} else {
				if (thesubstr.equals(findtxt)) {
					str = str.substring(0, counter) + replacetxt
							+ str.substring(counter + findtxt.length());
					counter += replacetxt.length();
				} else {
					counter++;
				}
			}
		}
		return str;
	}

	/**
	 * Computed when the class loads, so a Bukkit server must already exist by then.
	 */
	static String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
	/**
	 * Takes the text after the last dot of the server class's package, so a package "a.b.c" yields
	 * "c". It is spliced into the CraftPlayer class name below.
	 */
	static String serverVersion = serverPackage.substring(serverPackage.lastIndexOf(".") + 1,
			serverPackage.length());

	/**
	 * Returns the ping of the given player, read by reflection from the
	 * server's player entity, or 0 if it cannot be read.
	 */
	public static int getPing(Player p) {
		// The class is looked up again on every call. Any reflection failure prints the trace and
		// falls through to 0.
		try {
			craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + serverVersion
					+ ".entity.CraftPlayer");
			Object craftPlayer = craftPlayerClass.cast(p);
			Method getHandle = craftPlayer.getClass().getMethod("getHandle");
			Object entityPlayer = getHandle.invoke(craftPlayer);
			Field ping = entityPlayer.getClass().getDeclaredField("ping");
			return ping.getInt(entityPlayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
