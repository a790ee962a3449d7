/*
 * Helpers for the plugin's chat text: one fills placeholders from a player's current state and
 * then turns &-codes into colors, the other clears every player's chat by broadcasting blank
 * lines.
 */
package com.selnorel.iprogramit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ChatTools {

    /**
     * If player is null, input comes back unchanged and its colors are not translated. Otherwise
     * %p% becomes customPlayer, or the player's name when customPlayer is empty.
     */
    public static String getPlaceHolders(String input, Player player, String customPlayer) {
        if (player != null) {
            String mod = input;

            if (customPlayer.equalsIgnoreCase("")) {
                mod = mod.replace("%p%", player.getName());
            } else {
                mod = mod.replace("%p%", customPlayer);
            }

            mod = mod.replace("%health%", Double.toString(player.getHealth()));
            mod = mod.replace("%food%", Integer.toString(player.getFoodLevel()));
            mod = mod.replace("%exp%", Float.toString(player.getExp()));
            mod = mod.replace("%gm%", player.getGameMode().toString());
            mod = mod.replace("%ip%", player.getAddress().toString().replace("/", ""));
            mod = mod.replace("%world%", player.getWorld().getName());

            mod = ChatColor.translateAlternateColorCodes('&', mod);

            input = mod;
        }
        return input;
    }

    public static void writeBlankLines() {
        // Loops from i = 1 to 99, so 99 empty lines go to each online player.
        for (int i = 1; i < 100; i++) {
            Bukkit.broadcastMessage("");
        }
    }

}
