/*
 * Runs a Bukkit chat-management plugin: each chat message is passed through a word filter,
 * optional placeholder expansion, a server-wide freeze, per-player mutes and finally a plain-chat
 * rebroadcast, and player-only commands change the same settings. State lives in the plugin
 * configuration plus four name and word lists that reloadConfiguration loads from it. Commands
 * edit a list, write it back with set and call saveConfig. The chat handler reads config values
 * again on each message. onEnable loads the configuration before registering the listener, so the
 * lists are ready before the first chat event; player-facing text comes from config keys and goes
 * through ChatTools.getPlaceHolders.
 */
package com.selnorel.iprogramit;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Being both the plugin and a listener lets onEnable register this same instance, so onPlayerChat
 * shares the list fields and config that onCommand edits.
 */
public class Main extends JavaPlugin implements Listener {

	/*
	 * Names of players whose chat is muted.
	 */
	public static List<String> chatDisabled = new ArrayList<>();
	
	/*
	 * List for plainchat module.
	 */
	List<String> plainChat = new ArrayList<>();
	
	/*
	 * ArrayLists for the filter module.
	 */
	List<String> filterExclusions = new ArrayList<>();
	/**
	 * Words checked by the filter. onPlayerChat replaces this list with filter.words from the
	 * config on every message, and the /filter add and remove branches edit it and write it back
	 * under that key.
	 */
	List<String> filterWords = new ArrayList<>();
	
	/*
	 * Plainchat method that formats the Plainchat module to the user.
	 */
	
	public void doPlainChat(AsyncPlayerChatEvent e) {
		
		// Plain chat applies either to everyone, when plainchat.enabled is true, or only to names
		// in plainChat. In both cases the normal event is cancelled and the text is sent again
		// with the configured prefix. If neither holds, the event is left untouched and the
		// server's normal chat formatting applies.
		Boolean enabled = getConfig().getBoolean("plainchat.enabled");
		if(enabled.equals(true)) {
			
			// Cancelling stops the original delivery, and emptying the recipient set of every
			// online player also keeps the original from reaching anyone, so only the broadcast
			// below is seen.
			e.setCancelled(true);
			
		    for (Player pl : Bukkit.getOnlinePlayers()) {
		    	e.getRecipients().remove(pl);
		    }
		    
		    
			// The prefix and the message are joined before getPlaceHolders runs, with the sender
			// as the placeholder player; with the default prefix, a message hi becomes &f<%p%>
			// &fhi before expansion.
			Bukkit.broadcastMessage(ChatTools.getPlaceHolders(getConfig().getString("plainchat.prefix") + e.getMessage(), e.getPlayer(), ""));
			// Returning here keeps a player who is also in plainChat from being broadcast twice.
			return;
			
		}
		
		// Per-player path, taken only when the global switch is off; same steps as above.
		if(plainChat.contains(e.getPlayer().getName())) {
			
			e.setCancelled(true);
			
		    for (Player pl : Bukkit.getOnlinePlayers()) {
		    	e.getRecipients().remove(pl);
		    }
		    
		    Bukkit.broadcastMessage(ChatTools.getPlaceHolders(getConfig().getString("plainchat.prefix") + e.getMessage(), e.getPlayer(), ""));
			return;
			
		}
		
	}
	
	
	/*
	 * All of the code for the events in the plugin.
	 */
	
	@EventHandler
	@SuppressWarnings("deprecation")
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		
		// Stages run in a fixed order: filter, placeholders, freeze, then mute and plain chat. A
		// stage that cancels the event returns so later stages never see it. An exception anywhere
		// ends the remaining stages inside this single try, and the event continues with whatever
		// changes were already made.
		try {
			
			// === [FILTER] ===
			filterWords = getConfig().getStringList("filter.words");
			
			// The word list is refreshed from filter.words before the enabled check, so config
			// edits take effect on the next message.
			if(getConfig().getBoolean("filter.enabled")) {
				
				// Ops are skipped through isOp regardless of global.allowop, as are holders of
				// chatman.filter.bypass and any name in filterExclusions.
				if(!e.getPlayer().hasPermission("chatman.filter.bypass") && !filterExclusions.contains(e.getPlayer().getName()) && !e.getPlayer().isOp()) {
					
					Boolean foundSwear = false;
					
					// Words are checked in list order and case-insensitively against the message
					// as already rewritten by earlier words; e.g. with words [bad, ad], the second
					// word is searched for in the text that replaceAll returned for the first.
					for(String blockWord : filterWords) {
						
						if(e.getMessage().toLowerCase().contains(blockWord.toLowerCase())) {
							
							foundSwear = true;
							
							// The replacement text is itself expanded for the sender by
							// getPlaceHolders before ChatTools.replaceAll substitutes it for the
							// word.
							e.setMessage(ChatTools.replaceAll(blockWord, ChatTools.getPlaceHolders(getConfig().getString("filter.replacementword"), e.getPlayer(), ""), e.getMessage(), true));
							
						}
						
					}
					
					// One alert is sent per message, no matter how many words matched.
					if(foundSwear) {
						
						e.getPlayer().sendMessage(ChatTools.getPlaceHolders(getConfig().getString("filter.swearalert"), e.getPlayer(), ""));
						
						if(getConfig().getBoolean("filter.kickplayer")) {
							
							// AsyncPlayerChatEvent can fire off the main server thread, so the
							// kick is scheduled with runTask to run on the main thread on a later
							// tick; the kick reason reuses the swear alert text.
							new BukkitRunnable() {
								
								@Override
								public void run() {
									
									e.getPlayer().kickPlayer(ChatTools.getPlaceHolders(getConfig().getString("filter.swearalert"), e.getPlayer(), ""));

								}
								
							}.runTask(Main.this);
							
						}
						
						// Without blockmessage, the rewritten message continues through the
						// remaining stages; with it, the event is cancelled and nothing after the
						// filter runs.
						if(getConfig().getBoolean("filter.blockmessage")) {
							
							e.setCancelled(true);
							return;
							
						}
						
					}
					
				}
				
			}
			
			// === [PLACEHOLDERS] ===
			
			if(getConfig().getBoolean("global.chat.enableplaceholders")) {
				
				// With enableplaceholderperms off, the else branch expands every sender's message;
				// with it on, only holders of chatman.useplaceholders or ops passed by allowOp get
				// expansion.
				if(getConfig().getBoolean("global.chat.enableplaceholderperms")) {
					
					if(e.getPlayer().hasPermission("chatman.useplaceholders") || allowOp(e.getPlayer())) {
						
						e.setMessage(ChatTools.getPlaceHolders(e.getMessage(), e.getPlayer(), ""));
						
					}
					
					else if(e.getMessage().contains("%p%") || e.getMessage().contains("%health%") || e.getMessage().contains("%food%") || e.getMessage().contains("%exp%") || e.getMessage().contains("%gm%") || e.getMessage().contains("%ip%") || e.getMessage().contains("%world%") || e.getMessage().contains("%ping%") || e.getMessage().contains("%dn%")) {
						
						// A sender without permission whose message contains any of the listed
						// tokens has the whole message cancelled and is told why; a message
						// without those tokens goes through unexpanded.
						e.setCancelled(true);
						String string = getConfig().getString("permission-messages.global.placeholders");
						e.getPlayer().sendMessage(ChatTools.getPlaceHolders(string, e.getPlayer(), ""));
						return;
						
					}
					
				}
				
				else {
					e.setMessage(ChatTools.getPlaceHolders(e.getMessage(), e.getPlayer(), ""));
				}
				
			}
			
			// === [CHAT TOGGLES] ===
			
			Boolean globalEnabled = getConfig().getBoolean("chatdisabled.global");
			// chatdisabled.global is true while chat is open, so false means frozen; its default
			// is true and /freezechat flips it.
			if(globalEnabled.equals(false)) {
				/*
				 * freezechat
				 */
				if(e.getPlayer().isOp() || e.getPlayer().hasPermission("chatman.bypassfreeze")) {
					// Ops (checked with isOp, not allowOp) and chatman.bypassfreeze holders still
					// talk during a freeze and skip the mute check entirely.
					doPlainChat(e);
					return;
				}
				
				// Everyone else has the message cancelled and stripped of recipients; only the
				// sender receives the freezechat notice.
				e.setCancelled(true);
			    for (Player pl : Bukkit.getOnlinePlayers()) {
			    	e.getRecipients().remove(pl);
			    }
			    
			    String msg = getConfig().getString("permission-messages.talk.freezechat");
				e.getPlayer().sendMessage(ChatTools.getPlaceHolders(msg, e.getPlayer(), ""));
				return;
			}
			else {
				/*
				 * chatmute
				 */
				this.reloadConfig();
				Player p = e.getPlayer();
				// Mute status comes from the chatDisabled field; the reloadConfig call above
				// refreshes only what getConfig returns, not this list.
				if(chatDisabled.contains(p.getName())) {
					// A muted op or chatman.bypasscmute holder is still routed through
					// doPlainChat, so the mute has no effect on them.
					if(p.isOp() || p.hasPermission("chatman.bypasscmute")) {
						doPlainChat(e);
					}
					else {
						e.setCancelled(true);
						// Only the sender is removed from recipients here, unlike the freeze
						// branch; cancelling is what stops delivery to everyone else.
						e.getRecipients().remove(p);
						String msg = getConfig().getString("permission-messages.talk.cmute");
						p.sendMessage(ChatTools.getPlaceHolders(msg, p, ""));
					}
				}
				else {
					// Unmuted players end up in plain chat handling, which may leave the event as
					// it is.
					doPlainChat(e);
				}
			}
			
		 
		}
		catch(Exception exc) {
			
		}
		
	}
	
	
	/*
	 * Enabling the plugin.
	 */
	@Override
	public void onEnable() {
		getLogger().info("ChatManipulation has been started."); // Printing to console.
		// Defaults and lists are loaded before the listener is registered; saveConfig then writes
		// the defaults copied in by copyDefaults into the config file on disk.
		reloadConfiguration();
		saveConfig();
		// Registering this plugin as its own listener is what connects onPlayerChat to chat
		// events.
		getServer().getPluginManager().registerEvents(this, this); // Registering bukkit events.
		getLogger().info("ChatManipulation has loaded settings.");
	}
	
	/*
	 * Loading lists and loading config.
	 */
	public void reloadConfiguration() {
		
		// addDefault only supplies values for keys missing from the loaded config;
		// copyDefaults(true) below makes them part of the config so saveConfig writes them out.
		getConfig().addDefault("global.allowop", true);
		getConfig().addDefault("global.chat.enableplaceholders", false);
		getConfig().addDefault("global.chat.enableplaceholderperms", false);
		
		getConfig().addDefault("plainchat.enabled", false);
		getConfig().addDefault("plainchat.prefix", "&f<%p%> &f");
		// The current list fields serve as defaults for their keys, so a missing key falls back to
		// whatever the field held, an empty list on first load.
		getConfig().addDefault("plainchat.players", plainChat);
		
		getConfig().addDefault("plainchat.messages.onadd", "&c%p% &ahas been added to the plainchat.");
		getConfig().addDefault("plainchat.messages.onremoval", "&c%p% &ahas been removed from the plainchat.");
		getConfig().addDefault("plainchat.messages.ontoggle", "&aPlain chat has been toggled.");
		
		getConfig().addDefault("clearchat.message", "&3&lControl \u00bb &eThe chat was cleared by &a%p%&e.");
		
		
		getConfig().addDefault("chatdisabled.players", chatDisabled);
		// True here means chat is open; onPlayerChat treats false as frozen.
		getConfig().addDefault("chatdisabled.global", true);
		
		getConfig().addDefault("ping.self", "&aYour ping: &7%ping%ms");
		getConfig().addDefault("ping.others", "&a%p%&a's ping: &7%ping%ms");
		
		// === [FILTER] ===
		getConfig().addDefault("filter.enabled", true);
		getConfig().addDefault("filter.replacementword", "*beep*");
		getConfig().addDefault("filter.blockmessage", false);
		getConfig().addDefault("filter.kickplayer", false);
		getConfig().addDefault("filter.exclusions", filterExclusions);
		getConfig().addDefault("filter.words", filterWords);
		getConfig().addDefault("filter.swearalert", "&cPlease do not swear in chat.");
		
		getConfig().addDefault("filter.messages.onadd", "&aWord has been added to the filter!");
		getConfig().addDefault("filter.messages.onremoval", "&aWord has been removed from the filter!");
		getConfig().addDefault("filter.messages.onsetword", "&aReplacement Word has been set for the filter!");
		getConfig().addDefault("filter.messages.onexclude", "&a%p% has been excluded from the filter!");
		getConfig().addDefault("filter.messages.oninclude", "&a%p% has been included to the filter!");
		getConfig().addDefault("filter.messages.alreadyexists", "&4Error: &cEntry already exists.");
		getConfig().addDefault("filter.messages.doesnotexist", "&4Error: &cEntry does not exist.");
		
		getConfig().addDefault("chatdisabled.messages.onchatdisable", "&aChat for player &c%p% &ais now disabled.");
		getConfig().addDefault("chatdisabled.messages.onchatenable", "&aChat for player &c%p% &ais now enabled.");
		getConfig().addDefault("chatdisabled.messages.onfreezechat", "&aFreezechat has been toggled.");
		
		getConfig().addDefault("permission-messages.clearchat", "&3You do not have permission to clearchat.");
		getConfig().addDefault("permission-messages.talk.freezechat", "&cChat has been frozen. You cannot talk.");
		getConfig().addDefault("permission-messages.talk.cmute", "&cYour chat has been muted. You cannot talk.");
		getConfig().addDefault("permission-messages.chat.console", "&cYou do not have permission to chat as console.");
		getConfig().addDefault("permission-messages.chat.others", "&cYou do not have permission to chat as other players.");
		getConfig().addDefault("permission-messages.cmute", "&cYou do not have permission to chatmute other players.");
		getConfig().addDefault("permission-messages.cunmute", "&cYou do not have permission to un-chatmute other players.");
		getConfig().addDefault("permission-messages.freezechat", "&cYou do not have permission to freeze the chat.");
		getConfig().addDefault("permission-messages.plainchat", "&cYou do not have permission to use plainchat.");
		getConfig().addDefault("permission-messages.ping.self", "&cYou cannot ping yourself!");
		getConfig().addDefault("permission-messages.ping.others", "&cYou cannot ping other players!");
		getConfig().addDefault("permission-messages.ping.general", "&cYou cannot use ping!");
		getConfig().addDefault("permission-messages.global.placeholders", "&cYou cannot use placeholders in chat!");
		getConfig().addDefault("permission-messages.global.general", "&4You do not have permission to do this.");
		getConfig().addDefault("permission-messages.playernotonline", "&4Error: &cPlayer is not online or does not exist.");
		// === [FILTERS] ===
		getConfig().addDefault("permission-messages.filter.add", "&cYou cannot add swearwords to the filter!");
		getConfig().addDefault("permission-messages.filter.remove", "&cYou cannot remove swearwords from the filter!");
		getConfig().addDefault("permission-messages.filter.setword", "&cYou cannot set the word for the filter!");
		getConfig().addDefault("permission-messages.filter.exclude", "&cYou cannot exclude people from the filter!");
		getConfig().addDefault("permission-messages.filter.include", "&cYou cannot include people to the filter!");
		
		
		getConfig().options().copyDefaults(true);
		
		// The four fields are replaced by the lists the config holds under their keys, so commands
		// that edit a field and set it back under the same key keep both in step. The casts are
		// unchecked; a value at one of these keys that is not a list makes the cast throw
		// ClassCastException.
		plainChat = (List<String>) getConfig().get("plainchat.players");
		chatDisabled = (List<String>) getConfig().get("chatdisabled.players");
		filterExclusions = (List<String>) getConfig().get("filter.exclusions");
		filterWords = (List<String>) getConfig().get("filter.words");
		
	}
	
	
	/*
	 * Disabling the plugin.
	 */
	@Override
	public void onDisable() {
		getLogger().info("ChatManipulation has been stopped."); // Printing to console.
	}
	
	
	/*
	 * Handling Commands.
	 */
	@SuppressWarnings("deprecation")
	public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
			
		// Commands are handled only for players; any other sender gets a fixed reply and true, so
		// no usage text is shown. Returning false makes Bukkit print the command's usage from
		// plugin.yml.
		if(sender instanceof Player) {
			
			final Player pl = (Player) sender;
			
			// /chat needs at least two arguments, a target (console or a player name) followed by
			// the text; with fewer, false is returned.
			if(command.getName().equalsIgnoreCase("chat")) {
				
				if(args.length >= 2) {
					
					if(args[0].equalsIgnoreCase("console")) {
						
						/*
						 * Chat as console section...
						 */
						
						if(allowOp(pl) || pl.hasPermission("chatman.chat.console")) { // Console perms
							
							// Arguments after the first are joined with single spaces and trimmed;
							// e.g. /chat console /time set day gives /time set day, dispatched as
							// the console command time set day, while hello world becomes say
							// hello world.
							StringBuilder sb = new StringBuilder();
						    for(int i = 1; i < args.length; i++){
						        sb.append(args[i]).append(" ");
						    }
						    
						    String message = sb.toString().trim(); // Removes white spaces from start and end of string.
						    ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
						    
						    if(message.startsWith("/")) {
						    	Bukkit.dispatchCommand(console, message.substring(1)); // Does command
						    }
						    else {
						    	Bukkit.dispatchCommand(console, "say " + message); // Says the message as console
						    }
						    
						    return true;
							
						}
						
						else {
							cfgMsg("permission-messages.chat.console", pl); // Console perms
							return true;
						}
						
					}
					
					else {
						
						/*
						 * Chat as other players
						 */
						
						if(allowOp(pl) || pl.hasPermission("chatman.chat.others")) {
							
							
							// An unknown or offline name gets the playernotonline message instead
							// of chatting.
							Player target = getServer().getPlayer(args[0]); // Gets the target specified in the string.
							
							if(target != null && target.isOnline()) {
								
								StringBuilder sb = new StringBuilder();
							    for(int i = 1; i < args.length; i++){
							        sb.append(args[i]).append(" ");
							    }
							    
							    String message = sb.toString().trim(); // Removes white spaces from start and end of string.
							    
							    // target.chat makes the server treat the text as typed by the
							    // target, so it goes through the chat events, and thus
							    // onPlayerChat, as that player; placeholders are expanded for the
							    // target first.
							    target.chat(ChatTools.getPlaceHolders(message, target, "")); // Chats to the target.
								return true;
								
							}
							else {
								cfgMsg("permission-messages.playernotonline", pl);
								return true;
							}
							
							
						}
						else {
							cfgMsg("permission-messages.chat.others", pl);
							return true;
						}
						
					}
					
				}
				
				else {
					return false;
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("clearchat")) {
				
				
				// The first argument picks the variant: -a announces under the name Anonymous, -s
				// clears without an announcement, -c announces a custom name, -p and no argument
				// both do the normal clear, and -u clears a single player's screen. Any other
				// first argument, help included, shows the help menu.
				if(args.length >= 1) {
					
					if(args[0].equalsIgnoreCase("-a")) {
						
						// Anonymous clearchat
						if(pl.hasPermission("chatman.clearchat.anonymous") || pl.isOp()) {
							
							// The third getPlaceHolders argument carries the name used in
							// clearchat.message, here the literal Anonymous.
							ChatTools.writeBlankLines();
							String string = getConfig().getString("clearchat.message");
							Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, "Anonymous"));
							
							return true;
							
						}
						
						else {
							cfgMsg("permission-messages.clearchat", pl);
							return true;
						}
						
					}
					
					else if(args[0].equalsIgnoreCase("-s")) {
						
						// Silent clearchat
						if(pl.hasPermission("chatman.clearchat.silent") || pl.isOp()) {
							
							ChatTools.writeBlankLines();
							
							return true;
							
						}
						
						else {
							cfgMsg("permission-messages.clearchat", pl);
							return true;
						}
						
					}
					
					else if(args[0].equalsIgnoreCase("-c")) {
						
						// Custom-Name clearchat
						if(pl.hasPermission("chatman.clearchat.custom") || pl.isOp()) {
							
							String customName;
							
							// Text after -c is joined with spaces into the custom name, e.g. -c
							// The Staff gives The Staff; with no text an empty name is passed, the
							// same call the normal clear makes.
							if(args.length >= 2) {
								
								StringBuilder sb = new StringBuilder();
							    for(int k = 1; k < args.length; k++){
							        sb.append(args[k]).append(" ");
							    }
							    
							    customName = sb.toString().trim();
								
								ChatTools.writeBlankLines();
								String string = getConfig().getString("clearchat.message");
								Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, customName));
								
								return true;
								
							}
							
							else {
								
								ChatTools.writeBlankLines();
								String string = getConfig().getString("clearchat.message");
								Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, ""));
								
								return true;
								
							}
							
							
							
						}
						
						else {
							cfgMsg("permission-messages.clearchat", pl);
							return true;
						}
						
					}
					
					else if(args[0].equalsIgnoreCase("-p")) {
						
						// Normal clearchat
						if(pl.hasPermission("chatman.clearchat") || pl.isOp()) {
							
							ChatTools.writeBlankLines();
							String string = getConfig().getString("clearchat.message");
							Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, ""));
							
							return true;
							
						}
						
						else {
							cfgMsg("permission-messages.clearchat", pl);
							return true;
						}
						
					}
					
					else if(args[0].equalsIgnoreCase("-u")) {
						
						// User clearchat
						if(args.length == 1) {
							
							// Self player
							
							if(pl.hasPermission("player.clearchat.user.self") || pl.isOp()) {
								
								// Sends 99 blank lines (j runs from 1 to 99) to this player only.
								for(int j = 1; j < 100; j++) {
									sender.sendMessage("");
								}
								
								String string = getConfig().getString("clearchat.message");
								sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
								
								return true;
								
							}
							
							else {
								cfgMsg("permission-messages.clearchat", pl);
								return true;
							}
							
						}
						
						else {
							
							// Other player
							
							if(pl.hasPermission("player.clearchat.user.others") || pl.isOp()) {
								
								
								// Only args[1] is used as the target, and the announcement is
								// expanded with the sender's placeholders, not the target's.
								if(Bukkit.getPlayer(args[1]) != null && Bukkit.getPlayer(args[1]).isOnline()) {
									
									for(int j = 1; j < 100; j++) {
										Bukkit.getPlayer(args[1]).sendMessage("");
									}
									
									String string = getConfig().getString("clearchat.message");
									Bukkit.getPlayer(args[1]).sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
									
									return true;
									
								}
								
								else {
									cfgMsg("permission-messages.playernotonline", pl);
									return true;
								}
								
								
							}
							
							else {
								cfgMsg("permission-messages.clearchat", pl);
								return true;
							}
							
							
						}
						
					}
					
					else {
						// Unknown flags, help included, land here.
						sendClearchatHelp(pl);
						return true;
					}
					
				}
				
				else if(args.length == 0) {
					
					// Normal clearchat
					if(pl.hasPermission("chatman.clearchat") || pl.isOp()) {
						
						ChatTools.writeBlankLines();
						String string = getConfig().getString("clearchat.message");
						Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, ""));
						
						return true;
						
					}
					
					else {
						cfgMsg("permission-messages.clearchat", pl);
						return true;
					}
					
				}
				
				
			}
			
			else if(command.getName().equalsIgnoreCase("cmute")) {
				
				// Mutes are stored by player name and the target must be online to be added. With
				// an argument count other than one, the method falls through to the final return
				// false, so Bukkit shows the usage.
				if(allowOp(pl) || pl.hasPermission("chatman.cmute")) {
					
					if(args.length == 1) {
						
						Player target = getServer().getPlayer(args[0]);
						
						if(target != null && target.isOnline()) {
							
							// The confirmation is sent before the list changes, and also when the
							// player was already muted; the contains check keeps names unique.
							pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString("chatdisabled.messages.onchatdisable"), target, ""));
							if(!chatDisabled.contains(target.getName())) {
								chatDisabled.add(target.getName());
							}
							// Writing the list back under chatdisabled.players and saving keeps
							// the mute across restarts, since reloadConfiguration reads the list
							// from that key.
							getConfig().set("chatdisabled.players", chatDisabled);
							saveConfig();
							return true;
							
						}
						else {
							cfgMsg("permission-messages.playernotonline", pl);
							return true;
						}
						
					}
					
				}
				
				else {
					cfgMsg("permission-messages.cmute", pl);
					return true;
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("cunmute")) {
				
				if(allowOp(pl) || pl.hasPermission("chatman.cunmute")) {
					
					if(args.length == 1) {
						
						if(sender instanceof Player) {
							Player target = getServer().getPlayer(args[0]);
							
							if(target != null && target.isOnline()) {
								
								pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString("chatdisabled.messages.onchatenable"), target, ""));
								// remove drops the name if present and does nothing otherwise, yet
								// the confirmation above is sent either way.
								chatDisabled.remove(target.getName());
								getConfig().set("chatdisabled.players", chatDisabled);
								saveConfig();
								return true;
								
							}
							else {
								cfgMsg("permission-messages.playernotonline", pl);
								return true;
							}
						}
						
					}
					
				}
				
				else {
					cfgMsg("permission-messages.cunmute", pl);
					return true;
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("freezechat")) {
				
				
				if(allowOp(pl) || pl.hasPermission("chatman.freezechat")) {
					
					// The same notice is sent whether the toggle freezes or unfreezes chat; set
					// changes the value getConfig returns, so the next chat message sees it, and
					// saveConfig keeps it on disk.
					cfgMsg("chatdisabled.messages.onfreezechat", pl);
					getConfig().set("chatdisabled.global", !getConfig().getBoolean("chatdisabled.global"));
					saveConfig();
					return true;
					
				}
				
				else {
					cfgMsg("permission-messages.freezechat", pl);
					return true;
				}
				
				
			}
			
			else if(command.getName().equalsIgnoreCase("plainchat")) {
				
				
				if(allowOp(pl) || pl.hasPermission("chatman.plainchat")) {
					
					
					if(args.length == 1) {
						
						// global flips plainchat.enabled for everyone; add and remove edit the
						// per-player plainChat list.
						if(args[0].equalsIgnoreCase("global")) {
							
							cfgMsg("plainchat.messages.ontoggle", pl);
							getConfig().set("plainchat.enabled", !getConfig().getBoolean("plainchat.enabled"));
							saveConfig();
							return true;
							
							
						}
						else {
							
							sendPlainchatHelp(pl);
							return true;
							
						}
						
					}
					
					else if(args.length == 2) {
						
						if(args[0].equalsIgnoreCase("add")) {
							
							Player target = getServer().getPlayer(args[1]);
							
							if(target != null && target.isOnline()) {
								
								// Duplicates are skipped, but the list is written back and the
								// confirmation sent either way.
								if(!plainChat.contains(target.getName())) {
									plainChat.add(target.getName());
								}
								getConfig().set("plainchat.players", plainChat);
								pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString("plainchat.messages.onadd"), target, ""));
								saveConfig();
								return true;
								
							}
							else {
								cfgMsg("permission-messages.playernotonline", pl);
								return true;
							}
							
							
						}
						
						else if(args[0].equalsIgnoreCase("remove")) {
							
							Player target = getServer().getPlayer(args[1]);
							
							if(target != null && target.isOnline()) {
								
								// Removing a name that is not in the list changes nothing but
								// still saves and confirms.
								plainChat.remove(target.getName());
								getConfig().set("plainchat.players", plainChat);
								pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString("plainchat.messages.onremoval"), target, ""));
								saveConfig();
								return true;
								
							}
							else {
								cfgMsg("permission-messages.playernotonline", pl);
								return true;
							}
							
							
						}
						
						else {
							
							sendPlainchatHelp(pl);
							return true;
							
						}
						
					}
					
					else {
						
						sendPlainchatHelp(pl);
						return true;
						
					}
					
					
				}
				
				else {
					
					// Without permission, only /plainchat help still shows the menu; everything
					// else gets the denial message.
					if(args.length == 1) {
						
						if(args[0].equalsIgnoreCase("help")) {
							
							sendPlainchatHelp(pl);
							return true;
							
						}
						
					}
					
					cfgMsg("permission-messages.plainchat", pl);
					return true;
					
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("chatmanipulation")) {
				/*
				 * Shows user the chatmanipulation version.
				 */
				
				if(pl.hasPermission("chatman.info") || allowOp(pl)) {
					
					// Zero or one argument shows the name and version from plugin.yml via
					// getDescription; more returns false for usage.
					if(args.length > 1) {
						return false;
					}
					else {
						pl.sendMessage(ChatTools.getPlaceHolders("&7[&b" + this.getDescription().getName() + "&7] &cThis server is running version &b" + this.getDescription().getVersion() + "&c.", pl, ""));
						return true;
					}
					
				}
				else {
					cfgMsg("permission-messages.global.general", pl);
					return true;
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("chatmanipulationreload")) {
				
				if(pl.hasPermission("chatman.reload") || allowOp(pl)) {
					
					if(args.length > 1) {
						return false;
					}
					else {
						// The config file is re-read, then reloadConfiguration reassigns the lists.
						this.reloadConfig();
						// The fields are replaced from the freshly read file, so the in-memory
						// lists match what is on disk after this call.
						reloadConfiguration();
						pl.sendMessage(ChatTools.getPlaceHolders("&7[&b" + this.getDescription().getName() + "&7] &cSuccessfully reloaded ChatManipulation.", pl, ""));
						return true;
					}
					
				}
				else {
					cfgMsg("permission-messages.global.general", pl);
					return true;
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("ping")) {
				/*
				 * Ping
				 */
				
				if(pl.hasPermission("chatman.ping.others") || pl.hasPermission("chatman.ping.self") || allowOp(pl)) {
					
					// Either ping permission passes this gate; sayPingSelf and sayPingOthers then
					// check the specific one. Two or more arguments fall through to return false.
					if(args.length == 1) {
						/*
						 * Ping other players.
						 */
						
						Player target = getServer().getPlayer(args[0]);
						
						if(target != null && target.isOnline()) {
							
							// Naming yourself is compared by UUID and treated as a self ping, so
							// chatman.ping.self applies.
							if(target.getUniqueId().equals(pl.getUniqueId())) {
								sayPingSelf(pl);
								return true;
							}
							
							else {
								sayPingOthers(pl, target);
								return true;
							}
							
						}
						
						else {
							cfgMsg("permission-messages.playernotonline", pl);
							return true;
						}
						
					}
					
					else if(args.length == 0) {
						/*
						 * Ping self.
						 */
						
						sayPingSelf(pl);
						return true;
						
					}
					
				}
				
				else {
					cfgMsg("permission-messages.ping.general", pl);
					return true;
				}
				
			}
			
			else if(command.getName().equalsIgnoreCase("filter")) {
				/*
				 * Filter
				 */
				
				if(args.length == 0) {
					
					sendFilterHelp(pl);
					return true;
					
				}
				
				else if(args.length > 2) {
					
					sendFilterHelp(pl);
					return true;
					
				}
				
				else if(args.length == 2) {
					
					// The target lookup runs for every subcommand but is only used by include and
					// exclude; add, remove and setword use args[1] as text. A single argument is
					// not handled and reaches the final return false.
					String subArg = args[0];
					Player target = getServer().getPlayer(args[1]);
					
					// Add swearwords to forbidden list
					if(subArg.equalsIgnoreCase("add")) {
						
						if(pl.hasPermission("chatman.filter.add") || allowOp(pl)) {
							
							// Words are stored lowercase, so add and remove treat Bad and bad as
							// the same entry; the chat check lowercases both sides as well.
							if(filterWords.contains(args[1].toLowerCase())) {
								cfgMsg("filter.messages.alreadyexists", pl);
							}
							else {
								filterWords.add(args[1].toLowerCase());
								getConfig().set("filter.words", filterWords);
								cfgMsg("filter.messages.onadd", pl);
								saveConfig();
							}
							
						}
						
						else {
							cfgMsg("permission-messages.filter.add", pl);
						}
						
						return true;
						
					}
					
					// Remove swearwords from forbidden list
					else if(subArg.equalsIgnoreCase("remove")) {
						
						if(pl.hasPermission("chatman.filter.remove") || allowOp(pl)) {
							
							if(!filterWords.contains(args[1].toLowerCase())) {
								cfgMsg("filter.messages.doesnotexist", pl);
							}
							else {
								filterWords.remove(args[1].toLowerCase());
								getConfig().set("filter.words", filterWords);
								cfgMsg("filter.messages.onremoval", pl);
								saveConfig();
							}
							
						}
						
						else {
							cfgMsg("permission-messages.filter.remove", pl);
						}
						
						return true;
						
					}
					
					// Set the replacement word for filtered words
					else if(subArg.equalsIgnoreCase("setword")) {
						
						if(pl.hasPermission("chatman.filter.setword") || allowOp(pl)) {
							
							// The replacement is stored as typed, and only one word can be given,
							// since more than two arguments show the help instead.
							getConfig().set("filter.replacementword", args[1]);
							cfgMsg("filter.messages.onsetword", pl);
							saveConfig();
							
						}
						
						else {
							cfgMsg("permission-messages.filter.setword", pl);
						}
						
						return true;
						
					}
					
					// Include a player (the swearfilter applies to them again)
					else if(subArg.equalsIgnoreCase("include")) {
						
						if(pl.hasPermission("chatman.filter.include") || allowOp(pl)) {
							
							if(target != null && target.isOnline()) {
								
								// include removes a name from filterExclusions and exclude adds
								// one; both need the player online and write the list back under
								// filter.exclusions.
								if(!filterExclusions.contains(target.getName())) {
									cfgMsg("filter.messages.doesnotexist", pl);
								}
								else {
									filterExclusions.remove(target.getName());
									getConfig().set("filter.exclusions", filterExclusions);
									pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString("filter.messages.oninclude"), target, ""));
									saveConfig();
								}
								
							}
							
							else {
								cfgMsg("permission-messages.playernotonline", pl);
							}
							
						}
						
						else {
							cfgMsg("permission-messages.filter.include", pl);
						}
						
						return true;
						
					}
					
					// Exclude a player (saves them from the swearfilter)
					else if(subArg.equalsIgnoreCase("exclude")) {
						
						if(pl.hasPermission("chatman.filter.exclude") || allowOp(pl)) {
							
							if(target != null && target.isOnline()) {
								
								if(filterExclusions.contains(target.getName())) {
									cfgMsg("filter.messages.alreadyexists", pl);
								}
								else {
									filterExclusions.add(target.getName());
									getConfig().set("filter.exclusions", filterExclusions);
									pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString("filter.messages.onexclude"), target, ""));
									saveConfig();
								}
								
							}
							
							else {
								cfgMsg("permission-messages.playernotonline", pl);
							}
							
						}
						
						else {
							cfgMsg("permission-messages.filter.exclude", pl);
						}
						
						return true;
						
					}
					
					else {
						
						sendFilterHelp(pl);
						return true;
						
					}
					
				}
				
			}
			
			// Reached by unmatched commands and by branches that return nothing, such as wrong
			// argument counts for cmute, cunmute, ping and filter; false makes Bukkit print the
			// usage.
			return false;
			
		}
		
		else {
			sender.sendMessage("Only in-game players can execute ChatManipulation commands.");
			return true;
		}
		
	}
	
	public void sayPingOthers(Player p, Player target) {
		
		// Uses isOp directly, so ops pass even when global.allowop is false. Both messages are
		// expanded with the target's placeholders, so %p% and %ping% in ping.others describe the
		// target.
		if(p.hasPermission("chatman.ping.others") || p.isOp()) {
			String string = getConfig().getString("ping.others");
			p.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
		}
		else {
			String string = getConfig().getString("permission-messages.ping.others");
			p.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
		}
		
	}
	
	public void sayPingSelf(Player p) {
		
		// The sender is its own target, so %ping% reports the sender's own value.
		Player target = p;
		
		if(p.hasPermission("chatman.ping.self") || p.isOp()) {
			String string = getConfig().getString("ping.self");
			p.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
		}
		else {
			String string = getConfig().getString("permission-messages.ping.self"); 
			p.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
		}
		
	}
	
	public Boolean allowOp(Player p) {
		
		// Returns true only when global.allowop is set and the player is an op; a non-op always
		// gets false. Checks elsewhere that call isOp directly ignore this setting.
		if(getConfig().getBoolean("global.allowop")) { // If allowop is true , this will execute
			if(p.isOp()) {
				return true;
			}
		}
		return false;
		
	}
	
	/*
	 * 
	 * ===========================
	 * ===== CLEARCHAT HELP ======
	 * ===========================
	 * 
	 */
	
	public void sendClearchatHelp(Player p) {
		
		// A divider of 80 repetitions of &3&m plus a space, built once and sent at the top and
		// bottom of the menu; it goes through getPlaceHolders like the other lines so its & codes
		// are processed the same way.
		String HR = ChatTools.getPlaceHolders(StringUtils.repeat("&3&m ", 80), p, "");
		
		p.sendMessage(HR);
		p.sendMessage("");
		p.sendMessage(ChatTools.getPlaceHolders("&bHelp menu for ClearChat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&e&lNote: &b/cc is a short alias for /clearchat!", p, ""));
		p.sendMessage("");
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat &6 - The main clearchat command.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat help &6 - Help for clearchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat -a&6 - Anonymous clearchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat -s&6 - Silent clearchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat -p&6 - Identical to /clearchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat -c [text]&6 - Custom-Name clearchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/clearchat -u [player]&6 - Specific Player clearchat.", p, ""));
		p.sendMessage("");
		p.sendMessage(HR);
		
	}
	
	/*
	 * 
	 * ===========================
	 * ===== PLAINCHAT HELP ======
	 * ===========================
	 * 
	 */
	
	public void sendPlainchatHelp(Player p) {
		
		// Same divider as the clearchat help.
		String HR = ChatTools.getPlaceHolders(StringUtils.repeat("&3&m ", 80), p, "");
		
		p.sendMessage(HR);
		p.sendMessage("");
		p.sendMessage(ChatTools.getPlaceHolders("&bHelp menu for PlainChat.", p, ""));
		p.sendMessage("");
		p.sendMessage(ChatTools.getPlaceHolders("&b/plainchat global&6 - Toggles plainchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/plainchat add <player>&6 - Adds player to plainchat.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/plainchat remove <player>&6 - Removes player from plainchat.", p, ""));
		p.sendMessage("");
		p.sendMessage(HR);
		
	}
	
	/*
	 * 
	 * =======================
	 * 
	 * ========== FILTER HELP
	 * 
	 * =======================
	 * 
	 */
	
	public void sendFilterHelp(Player p) {
		
		// Same divider as the other help menus.
		String HR = ChatTools.getPlaceHolders(StringUtils.repeat("&3&m ", 80), p, "");
		
		p.sendMessage(HR);
		p.sendMessage("");
		p.sendMessage(ChatTools.getPlaceHolders("&bHelp menu for Filter.", p, ""));
		p.sendMessage("");
		p.sendMessage(ChatTools.getPlaceHolders("&b/filter add <word>&6 - Adds word to the filter.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/filter remove <word>&6 - Removes word from the filter.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/filter setword <word>&6 - Sets the word which filtered words are changed to.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/filter exclude <player>&6 - Stops player from being filtered.", p, ""));
		p.sendMessage(ChatTools.getPlaceHolders("&b/filter include <player>&6 - Allows player to be filtered in chat.", p, ""));
		p.sendMessage("");
		p.sendMessage(HR);
		
	}
	
	/**
	 * msg is a config key, not the text: the value at that key is expanded with pl's placeholders
	 * and sent to pl, so confirmations sent through here name the sender, not a target.
	 */
	public void cfgMsg(String msg, Player pl) {
		pl.sendMessage(ChatTools.getPlaceHolders(getConfig().getString(msg), pl, ""));
	}
	
}
