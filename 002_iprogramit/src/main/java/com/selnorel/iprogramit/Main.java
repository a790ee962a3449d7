/*
 * A Bukkit plugin that controls player chat from its YAML config. A chat listener blocks, reroutes
 * or reformats each message, based on a global freeze flag, a list of muted player names and a
 * list of plain-chat names. Command handlers change those flags and lists and write them back with
 * saveConfig. onEnable runs reloadConfiguration before it registers the listener, so the defaults
 * and both name lists are loaded first. Every message the plugin sends passes through
 * ChatTools.getPlaceHolders.
 */
package com.selnorel.iprogramit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    /**
     * Config shared by the listener and the commands. onPlayerChat replaces it after reloadConfig,
     * and the freezechat and plainchat commands set values in it before saving.
     */
    FileConfiguration config = getConfig();

    /**
     * Names of players muted by /cmute, matched exactly with contains. reloadConfiguration
     * replaces it with the list stored under "chatdisabled.players".
     */
    public static List<String> chatDisabled = new ArrayList<>();
    /**
     * Names whose messages are rerouted while global plain chat is off. reloadConfiguration loads
     * it from "plainchat.players".
     */
    List<String> plainChat = new ArrayList<>();

    /**
     * Reroutes a message when "plainchat.enabled" is true, or, when it is off, only if the sender
     * is in plainChat. The event is left uncancelled, but every online player is removed from its
     * recipients and the text is broadcast instead. With the default prefix "&f<%p%> &f", Alex
     * saying "hi" is broadcast as "<Alex> hi" in white. The message is appended after
     * getPlaceHolders, so &-codes typed by the player are not translated. In any other case the
     * event is left alone and the normal chat format applies.
     */
    public void doPlainChat(AsyncPlayerChatEvent e) {
        getConfig();
        Boolean enabled = config.getBoolean("plainchat.enabled");
        if (enabled.equals(true)) {
            // Remove recipients
            for (Player pl : Bukkit.getOnlinePlayers()) {
                e.getRecipients().remove(pl);
            }
            // Format message
            Bukkit.broadcastMessage(ChatTools.getPlaceHolders(config.getString("plainchat.prefix"), e.getPlayer(), "") + e.getMessage());
        } else {
            if (plainChat.contains(e.getPlayer().getName())) {
                // Remove recipients
                for (Player pl : Bukkit.getOnlinePlayers()) {
                    e.getRecipients().remove(pl);
                }
                // Format message
                Bukkit.broadcastMessage(ChatTools.getPlaceHolders(config.getString("plainchat.prefix"), e.getPlayer(), "") + e.getMessage());
            }
        }
    }

    /**
     * Picks the chat path from "chatdisabled.global". When it is false, chat is frozen: ops and
     * holders of chatman.bypassfreeze go on to doPlainChat, and everyone else is blocked and told
     * why. When it is true (the default), the config is reloaded and the mute list is checked. A
     * muted player without chatman.bypasscmute is blocked, and everyone else goes on to
     * doPlainChat.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        // Any exception is caught and dropped, so the event keeps whatever changes were made
        // before the failure.
        try {
            getConfig();
            Boolean globalEnabled = config.getBoolean("chatdisabled.global");
            if (globalEnabled.equals(false)) {
                if (e.getPlayer().isOp() || e.getPlayer().hasPermission("chatman.bypassfreeze")) {
                    doPlainChat(e);
                } else {
                    // Frozen chat is both cancelled and stripped of every online recipient before
                    // the sender gets the freeze notice.
                    e.setCancelled(true);
                    for (Player pl : Bukkit.getOnlinePlayers()) {
                        e.getRecipients().remove(pl);
                    }
                    String msg = config.getString("permission-messages.talk.freezechat");
                    e.getPlayer().sendMessage(ChatTools.getPlaceHolders(msg, e.getPlayer(), ""));
                }
            } else {
                // Reads the file again on each message in this branch, so edits to the config file
                // take effect without a restart.
                reloadConfig();
                config = getConfig();
                Player p = e.getPlayer();
                if (chatDisabled.contains(p.getName())) {
                    if (p.isOp() || p.hasPermission("chatman.bypasscmute")) {
                        doPlainChat(e);
                    } else {
                        e.setCancelled(true);
                        // Only the muted sender is removed from the recipients here; setCancelled
                        // is what stops the message.
                        e.getRecipients().remove(p);
                        String msg = config.getString("permission-messages.talk.cmute");
                        p.sendMessage(ChatTools.getPlaceHolders(msg, p, ""));
                    }
                } else {
                    doPlainChat(e);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Defaults and lists must be set up before saveConfig writes the file and before the listener
     * can receive chat.
     */
    @Override
    public void onEnable() {
        getLogger().info("ChatManipulation has been started.");

        reloadConfiguration();

        // Writes the defaults that copyDefaults added, so a fresh install gets a complete config
        // file.
        saveConfig();

        getServer().getPluginManager().registerEvents(this, this);

        getLogger().info("ChatManipulation has loaded settings.");
    }

    /**
     * Registers a default for every key the plugin reads, lets copyDefaults fill in any missing
     * entries, and then takes both name lists from the config. The list defaults are the current
     * in-memory lists, so on a first start both begin empty. It works on the config already loaded
     * and does not read the file again.
     */
    public void reloadConfiguration() {
        // Default values for the config file:
        // Plain chat
        config.addDefault("plainchat.enabled", false);
        config.addDefault("plainchat.prefix", "&f<%p%> &f");
        config.addDefault("plainchat.players", plainChat);
        config.addDefault("plainchat.messages.onadd", "&c%p% &ahas been added to the plainchat.");
        config.addDefault("plainchat.messages.onremoval", "&c%p% &ahas been removed from the plainchat.");
        config.addDefault("plainchat.messages.ontoggle", "&aPlain chat has been toggled.");

        // Clearchat
        config.addDefault("clearchat.message", "&3&lControl » &eThe chat was cleared by &a%p%&e.");

        // Chatdisable
        config.addDefault("chatdisabled.players", chatDisabled);
        config.addDefault("chatdisabled.global", true);
        config.addDefault("chatdisabled.messages.onchatdisable", "&aChat for player &c%p% &ais now disabled.");
        config.addDefault("chatdisabled.messages.onchatenable", "&aChat for player &c%p% &ais now enabled.");
        config.addDefault("chatdisabled.messages.onfreezechat", "&aFreezechat has been toggled.");

        // Permission messages
        config.addDefault("permission-messages.clearchat", "&3You do not have permission to clearchat.");
        config.addDefault("permission-messages.talk.freezechat", "&cChat has been frozen. You cannot talk.");
        config.addDefault("permission-messages.talk.cmute", "&cYour chat has been muted. You cannot talk.");
        config.addDefault("permission-messages.chat.console", "&cYou do not have permission to chat as console.");
        config.addDefault("permission-messages.chat.others", "&cYou do not have permission to chat as other players.");
        config.addDefault("permission-messages.cmute", "&cYou do not have permission to chatmute other players.");
        config.addDefault("permission-messages.cunmute", "&cYou do not have permission to un-chatmute other players.");
        config.addDefault("permission-messages.freezechat", "&cYou do not have permission to freeze the chat.");
        config.addDefault("permission-messages.plainchat", "&cYou do not have permission to use plainchat.");

        // Set defaults if entries are missing
        config.options().copyDefaults(true);

        // Load lists
        plainChat = (List<String>) getConfig().get("plainchat.players");
        chatDisabled = (List<String>) getConfig().get("chatdisabled.players");
    }

    @Override
    public void onDisable() {
        getLogger().info("ChatManipulation has been stopped.");
    }

    /**
     * Handles commands only from players; any other sender gets true and no output. A handled case
     * returns from inside its block. An unhandled case (wrong argument count, offline target,
     * unknown flag) drops through the later name checks to the final return false, and Bukkit then
     * shows the command's usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player pl = (Player) sender;
            // Chat
            if (command.getName().equalsIgnoreCase("chat")) {
                // /chat needs a target and at least one word of text.
                if (args.length < 2) {
                    return false;
                }
                // In console mode, text starting with "/" runs as a console command without the
                // slash; anything else is wrapped in "say". For example, "/chat console /time set
                // day" runs "time set day", and "/chat console hi all" runs "say hi all".
                if (args[0].equalsIgnoreCase("console")) {
                    if (pl.isOp() || pl.hasPermission("chatman.chat.console")) {
                        StringBuilder sb = new StringBuilder();
                        // Joins the words after the target with spaces; trim removes the trailing
                        // space that the loop adds.
                        for (int i = 1; i < args.length; i++) {
                            sb.append(args[i]).append(" ");
                        }
                        String message = sb.toString().trim();
                        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
                        if (message.startsWith("/")) {
                            Bukkit.dispatchCommand(console, message.substring(1));
                        } else {
                            Bukkit.dispatchCommand(console, "say " + message);
                        }
                        return true;
                    } else {
                        String string = config.getString("permission-messages.chat.console");
                        sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                        return true;
                    }
                } else {
                    if (pl.isOp() || pl.hasPermission("chatman.chat.others")) {
                        // An offline or unknown target returns nothing here, so control falls
                        // through to the final return false.
                        Player target = this.getServer().getPlayer(args[0]);
                        if (target != null && target.isOnline()) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 1; i < args.length; i++) {
                                sb.append(args[i]).append(" ");
                            }
                            String message = sb.toString().trim();
                            // Placeholders are filled from the target, so %p% becomes the target's
                            // name. The target then sends the text through Player.chat, which
                            // fires the chat event and so runs onPlayerChat.
                            target.chat(ChatTools.getPlaceHolders(message, target, ""));
                            return true;
                        }
                    } else {
                        String string = config.getString("permission-messages.chat.others");
                        sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                        return true;
                    }
                }
            }
            // Clearchat
            if (command.getName().equalsIgnoreCase("clearchat")) {
                // Flags: -p and a bare /clearchat clear the chat publicly and credit the sender,
                // -a credits "Anonymous", -s clears without an announcement, -c credits a custom
                // name, and -u clears one player's screen only. Each flag checks its own
                // permission, and an unknown flag drops through to return false.
                if (args.length >= 1) {
                    if (args[0].equalsIgnoreCase("-a")) {
                        if (pl.hasPermission("chatman.clearchat.anonymous") || pl.isOp()) {
                            ChatTools.writeBlankLines();
                            String string = config.getString("clearchat.message");
                            // "Anonymous" takes the place of %p% in the announcement.
                            Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, "Anonymous"));
                            return true;
                        } else {
                            String string = config.getString("permission-messages.clearchat");
                            pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                        }
                        return true;
                    } else if (args[0].equalsIgnoreCase("-s")) {
                        if (pl.hasPermission("chatman.clearchat.silent") || pl.isOp()) {
                            // Silent mode only clears; nothing is announced.
                            ChatTools.writeBlankLines();
                        } else {
                            String string = config.getString("permission-messages.clearchat");
                            pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                        }
                        return true;
                    } else if (args[0].equalsIgnoreCase("-c")) {
                        if (pl.hasPermission("chatman.clearchat.custom") || pl.isOp()) {
                            // The name is every word after -c: "/clearchat -c Server Staff"
                            // announces with %p% as "Server Staff".
                            if (args.length >= 2) {
                                StringBuilder sb = new StringBuilder();
                                for (int k = 1; k < args.length; k++) {
                                    sb.append(args[k]).append(" ");
                                }
                                String customName = sb.toString().trim();
                                ChatTools.writeBlankLines();
                                String string = config.getString("clearchat.message");
                                Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, customName));
                                return true;
                            } else {
                                ChatTools.writeBlankLines();
                                String string = config.getString("clearchat.message");
                                Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, ""));
                                return true;
                            }
                        } else {
                            String string = config.getString("permission-messages.clearchat");
                            pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                            return true;
                        }
                    } else if (args[0].equalsIgnoreCase("-p")) {
                        if (pl.hasPermission("chatman.clearchat") || pl.isOp()) {
                            ChatTools.writeBlankLines();
                            String string = config.getString("clearchat.message");
                            Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, ""));
                            return true;
                        } else {
                            String string = config.getString("permission-messages.clearchat");
                            pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                            return true;
                        }
                    } else if (args[0].equalsIgnoreCase("-u")) {
                        // With -u alone, the sender's own screen gets 99 blank lines and the
                        // announcement, seen only by them. With -u name, that player's screen is
                        // cleared instead, though %p% still names the sender. This mode checks
                        // player.clearchat.user.* nodes rather than chatman ones.
                        if (args.length == 1) {
                            // Clear personal chat
                            if (pl.hasPermission("player.clearchat.user.self") || pl.isOp()) {
                                for (int j = 1; j < 100; j++) {
                                    sender.sendMessage("");
                                }
                                String string = config.getString("clearchat.message");
                                sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                                return true;
                            } else {
                                String string = config.getString("permission-messages.clearchat");
                                pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                                return true;
                            }
                        } else {
                            // Clear others chat
                            if (pl.hasPermission("player.clearchat.user.others") || pl.isOp()) {
                                // The target is looked up by name on each use. If no player is
                                // found, control drops through to return false.
                                if (Bukkit.getPlayer(args[1]) != null) {
                                    for (int j = 1; j < 100; j++) {
                                        Bukkit.getPlayer(args[1]).sendMessage("");
                                    }
                                    String string = config.getString("clearchat.message");
                                    Bukkit.getPlayer(args[1]).sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                                    return true;
                                }
                            } else {
                                String string = config.getString("permission-messages.clearchat");
                                pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                                return true;
                            }
                        }
                    }
                } else {
                    // A bare /clearchat does the same as -p.
                    if (args.length == 0) {
                        if (pl.hasPermission("chatman.clearchat") || pl.isOp()) {
                            ChatTools.writeBlankLines();
                            String string = config.getString("clearchat.message");
                            Bukkit.broadcastMessage(ChatTools.getPlaceHolders(string, pl, ""));
                            return true;
                        } else {
                            String string = config.getString("permission-messages.clearchat");
                            pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                            return true;
                        }
                    }
                }
            }
            // Chatmute
            if (command.getName().equalsIgnoreCase("cmute")) {
                // The notice is filled from the target, so %p% names the muted player. Adding is
                // skipped if the name is already listed, so there are no duplicates. The list is
                // then written to the config and saved so the mute lasts across restarts.
                if (pl.isOp() || pl.hasPermission("chatman.cmute")) {
                    if (args.length == 1) {
                        Player target = this.getServer().getPlayer(args[0]);
                        if (target != null && target.isOnline()) {
                            String string = config.getString("chatdisabled.messages.onchatdisable");
                            sender.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
                            if (!chatDisabled.contains(target.getName())) {
                                chatDisabled.add(target.getName());
                            }
                            getConfig().set("chatdisabled.players", chatDisabled);
                            saveConfig();
                            return true;
                        }
                    }
                } else {
                    String string = config.getString("permission-messages.cmute");
                    pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                    return true;
                }
            }
            // Chatunmute
            if (command.getName().equalsIgnoreCase("cunmute")) {
                // Removes the name and saves the list. If the name was not muted, remove changes
                // nothing but the notice is still sent.
                if (pl.isOp() || pl.hasPermission("chatman.cunmute")) {
                    if (args.length == 1) {
                        if (!(sender instanceof Player)) {
                            return true;
                        }
                        Player target = this.getServer().getPlayer(args[0]);
                        if (target != null && target.isOnline()) {
                            String string = config.getString("chatdisabled.messages.onchatenable");
                            sender.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
                            chatDisabled.remove(target.getName());
                            getConfig().set("chatdisabled.players", chatDisabled);
                            saveConfig();
                            return true;
                        }
                    }
                } else {
                    String string = config.getString("permission-messages.cunmute");
                    pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                    return true;
                }
            }
            // Freezechat
            if (command.getName().equalsIgnoreCase("freezechat")) {
                // Flips "chatdisabled.global" and saves it. onPlayerChat treats false as frozen,
                // so the first toggle from the default true freezes chat and the next one lifts
                // the freeze. The same notice is sent before the flip either way.
                if (pl.isOp() || pl.hasPermission("chatman.freezechat")) {
                    String string = config.getString("chatdisabled.messages.onfreezechat");
                    sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                    config.set("chatdisabled.global", !config.getBoolean("chatdisabled.global"));
                    saveConfig();
                    return true;
                } else {
                    String string = config.getString("permission-messages.freezechat");
                    pl.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                    return true;
                }
            }
            // Plainchat
            if (command.getName().equalsIgnoreCase("plainchat")) {
                // "global" flips "plainchat.enabled". "add name" and "remove name" edit plainChat
                // for an online player, save it, and send a notice with %p% as that player. Any
                // other argument shape drops through to return false.
                if (pl.isOp() || pl.hasPermission("chatman.plainchat")) {
                    if ((args.length == 1) && (args[0].equalsIgnoreCase("global"))) {
                        String string = config.getString("plainchat.messages.ontoggle");
                        sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                        config.set("plainchat.enabled", !config.getBoolean("plainchat.enabled"));
                        saveConfig();
                        return true;
                    } else if (args.length == 2) {
                        if (args[0].equalsIgnoreCase("add")) {
                            Player target = this.getServer().getPlayer(args[1]);
                            if (target != null && target.isOnline()) {
                                // The contains check keeps a name from being listed twice.
                                if (!plainChat.contains(target.getName())) {
                                    plainChat.add(target.getName());
                                }
                                config.set("plainchat.players", plainChat);
                                saveConfig();
                                String string = config.getString("plainchat.messages.onadd");
                                sender.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
                                return true;
                            }
                        } else if (args[0].equalsIgnoreCase("remove")) {
                            Player target = this.getServer().getPlayer(args[1]);
                            if (target != null && target.isOnline()) {
                                plainChat.remove(target.getName());
                                config.set("plainchat.players", plainChat);
                                saveConfig();
                                String string = config.getString("plainchat.messages.onremoval");
                                sender.sendMessage(ChatTools.getPlaceHolders(string, target, ""));
                                return true;
                            }
                        }
                    }
                } else {
                    String string = config.getString("permission-messages.plainchat");
                    sender.sendMessage(ChatTools.getPlaceHolders(string, pl, ""));
                    return true;
                }
            }

        } else {
            // Console and command-block senders are accepted silently.
            return true;
        }
        // Reached by every case not handled above.
        return false;
    }

}
