/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit.scheduler;

import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

	/** Runs this task once the server has finished the current input line. */
	public void runTask(JavaPlugin plugin) {
		((CraftServer) plugin.getServer()).runTask(this);
	}
}
