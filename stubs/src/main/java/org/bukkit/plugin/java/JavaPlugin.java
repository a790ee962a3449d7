/* Stand-in for the Bukkit server API, written for this plug-in: not Bukkit itself. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

	private static CraftServer nextServer;
	private static PluginDescriptionFile nextDescription;

	/**
	 * Copies what prepare last stored, so prepare must precede each construction; Bukkit fills
	 * these from its plug-in class loader.
	 */
	private final CraftServer server = nextServer;
	private final PluginDescriptionFile description = nextDescription;
	private final File configFile = new File(server.getFolder(), "plugins/" + description.getName() + "/config.yml");
	private FileConfiguration config;
	private final Logger logger = new Logger(description.getName(), null) {
		@Override
		public void log(LogRecord record) {
			server.print("[" + getName() + "] " + record.getMessage());
		}
	};

	/** Called by the server just before it creates the plug-in's main class, which takes these in. */
	public static void prepare(CraftServer server, PluginDescriptionFile description) {
		nextServer = server;
		nextDescription = description;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	/**
	 * Unlike Bukkit, adds no defaults from the jar's config.yml.
	 */
	public void reloadConfig() {
		config = new FileConfiguration();
		config.load(configFile);
	}

	public void saveConfig() {
		getConfig().save(configFile);
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}
}
