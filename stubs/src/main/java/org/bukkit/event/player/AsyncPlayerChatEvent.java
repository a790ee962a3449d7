/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, this stub is no Event and takes no async flag.
 */
public class AsyncPlayerChatEvent {

	private final Player player;
	private String message;
	private final Set<Player> recipients;
	private boolean cancelled;

	public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
		this.player = player;
		this.message = message;
		this.recipients = recipients;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Set<Player> getRecipients() {
		return recipients;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
