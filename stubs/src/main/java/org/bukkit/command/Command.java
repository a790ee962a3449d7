/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit.command;

public class Command {

	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
