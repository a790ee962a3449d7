/*
 * Stand-in for the Bukkit server, written for this plug-in: not CraftBukkit itself. It loads one
 * plug-in and reads lines from its input: "join <name> [op] [ping=<ms>] [<permission> ...]",
 * "<name>: <text>" for what a player types, "stop", and any other line as a console command.
 * It prints each message that a player or the console receives as "[<name>] <text>".
 */
package org.bukkit.craftbukkit.v1_12_R1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server, PluginManager, ConsoleCommandSender {

	private final File folder;
	private final PrintStream out;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final List<Object[]> handlers = new ArrayList<>();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private Map<String, Map<String, Object>> commands;
	private JavaPlugin plugin;

	/** A server whose plug-ins keep their data in plugins/ under the given folder. */
	public CraftServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		CraftServer server = new CraftServer(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
			server.line(line);
		}
		server.stop();
	}

	/** Loads the plug-in from its jar or classes folder, in a class loader that looks there first, and enables it. */
	@SuppressWarnings("unchecked")
	public void load(File pluginFile) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> loaded = findLoadedClass(name);
				try {
					return loaded != null ? loaded : findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		};
		Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
		commands = (Map<String, Map<String, Object>>) yml.get("commands");
		JavaPlugin.prepare(this, new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version"))));
		plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.onEnable();
	}

	/** Carries out one input line, then the tasks that it started. */
	public void line(String line) {
		String name = line.split(":", 2)[0];
		if (line.startsWith("join ")) {
			CraftPlayer player = new CraftPlayer(this, line.split(" "));
			players.put(player.getName(), player);
		} else if (line.startsWith(name + ": ") && players.containsKey(name)) {
			players.get(name).chat(line.substring(name.length() + 2));
		} else {
			dispatchCommand(this, line);
		}
		for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
			task.run();
		}
	}

	public void stop() {
		plugin.onDisable();
	}

	public File getFolder() {
		return folder;
	}

	public void print(String line) {
		out.println(line);
	}

	public void runTask(Runnable task) {
		tasks.add(task);
	}

	/** What the given player typed: a command after a leading '/', else a chat message to everyone online. */
	public void chat(Player player, String text) {
		if (text.startsWith("/")) {
			dispatchCommand(player, text.substring(1));
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(players.values()));
		// Every @EventHandler method runs in registration order. Priority and ignoreCancelled are
		// not consulted, unlike Bukkit, which orders handlers by priority and skips cancelled
		// events for ignoreCancelled ones.
		for (Object[] handler : handlers) {
			try {
				((Method) handler[1]).invoke(handler[0], event);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!event.isCancelled()) {
			for (Player recipient : event.getRecipients()) {
				// Always written as "<display name> message"; Bukkit formats it with the event's
				// format string.
				recipient.sendMessage("<" + player.getDisplayName() + "> " + event.getMessage());
			}
		}
	}

	public void kick(Player player, String reason) {
		players.remove(player.getName());
		print("[kick] " + player.getName() + ": " + reason);
	}

	public void broadcastMessage(String message) {
		for (Player player : players.values()) {
			player.sendMessage(message);
		}
		sendMessage(message);
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<>(players.values());
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		String label = words[0];
		for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
			Object aliases = command.getValue().get("aliases");
			if (command.getKey().equalsIgnoreCase(label) || (aliases instanceof List && ((List<?>) aliases).contains(label.toLowerCase()))) {
				Object usage = command.getValue().get("usage");
				// A command's plugin.yml permission is not checked before onCommand, unlike
				// Bukkit.
				if (!plugin.onCommand(sender, new Command(command.getKey()), label, Arrays.copyOfRange(words, 1, words.length)) && usage != null) {
					sender.sendMessage(usage.toString().replace("<command>", label));
				}
				return true;
			}
		}
		if (label.equalsIgnoreCase("say") && words.length > 1 && sender == this) {
			broadcastMessage("[Server] " + commandLine.substring(4));
			return true;
		}
		sender.sendMessage("Unknown command.");
		return false;
	}

	@Override
	public void registerEvents(Listener listener, JavaPlugin owner) {
		// getMethods sees only public methods, whereas Bukkit also registers non-public handlers.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new Object[] {listener, method});
			}
		}
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Player getPlayer(String name) {
		// Only an exact name, ignoring case, matches; Bukkit also accepts a name prefix and picks
		// the closest player.
		for (Player player : players.values()) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	@Override
	public void sendMessage(String message) {
		print("[console] " + message);
	}
}
