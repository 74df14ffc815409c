// Stand-in for the Paper server: loads plug-ins from plugin.yml and runs the console lines of
// ../shared/JOBS.md (join, op, chat and commands of players, tab, console commands, quit, stop).
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    /** Made before any plug-in loads, so that plug-ins share this log context and its filters. */
    private static final org.apache.logging.log4j.Logger LOG = LogManager.getLogger("Server");
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Bukkit's console is an op, so it lacks permissions whose default is false; here it
            // holds every permission.
            return true;
        }
    };

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        pluginManager.enable("floodgate");
        Bukkit.setServer(this);
    }

    /** Loads the plug-in jars named by args, then reads console lines from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** A java.util.logging logger whose records go through log4j, as on the real server. */
    public static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getHandlers().length == 0) {
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    int level = record.getLevel().intValue();
                    LogManager.getLogger(name).log(level >= 1000 ? Level.ERROR : level >= 900 ? Level.WARN : Level.INFO, record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        return logger;
    }

    /** Loads and enables the plug-in whose plugin.yml the loader holds. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> own.put(command, new PluginCommand(command)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, entry) -> permissionDefaults.put(permission, String.valueOf(entry.get("default"))));
        // Only command names are registered; unlike Bukkit, aliases listed in plugin.yml are
        // ignored.
        commands.putAll(own);
        LOG.info("Loading " + name + " v" + description.get("version"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), own);
        plugin.onEnable();
        plugins.add(plugin);
        pluginManager.enable(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Runs lines until "stop" or the end of input. */
    public void run(BufferedReader in) throws IOException {
        String line;
        do {
            line = in.readLine();
        } while (handle(line == null ? "stop" : line));
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "stop" -> {
                    plugins.forEach(JavaPlugin::onDisable);
                    return false;
                }
                case "join" -> players.putIfAbsent(rest, new Player(rest, this::permits));
                case "op" -> player(rest).setOp(true);
                case "quit" -> {
                    Player player = player(rest);
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(rest);
                    player.setOnline(false);
                }
                case "tab" -> {
                    String[] typed = rest.split(" ", 2);
                    String[] args = typed[1].substring(1).split(" ", -1);
                    PluginCommand command = commands.get(args[0].toLowerCase());
                    List<String> suggestions = command == null ? List.of()
                            : command.tabComplete(player(typed[0]), args[0], Arrays.copyOfRange(args, 1, args.length));
                    System.out.println("[tab] " + String.join(", ", suggestions));
                }
                default -> {
                    if (line.startsWith("/")) {
                        dispatch(console, line.substring(1));
                    } else {
                        chat(player(line.substring(0, line.indexOf(':'))), line.substring(line.indexOf(':') + 1).trim());
                    }
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Could not run: " + line, e);
        }
        return true;
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            LOG.info(player.getName() + " issued server command: " + text);
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, text.substring(1));
            }
            return;
        }
        // Unlike Paper, the event fires on the calling thread. When it is not cancelled, each
        // online player gets a plain "<name> text" line, with no renderer, viewers or changed
        // message used.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            players.values().forEach(p -> p.sendMessage(Component.text("<" + player.getName() + "> " + text)));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        PluginCommand command = commands.get(args[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A permission is held by all when its default is true, by ops unless it is false. */
    private boolean permits(boolean op, String permission) {
        // Unlike Bukkit, a "not op" default grants the permission to ops instead of to non-ops.
        String byDefault = permissionDefaults.getOrDefault(permission, "op");
        return byDefault.equals("true") || op && !byDefault.equals("false");
    }
}
