/*
 * Runs the /secure subcommands: reload for admins, plus connect, accept, disconnect, status and
 * focus for players. Two concurrent in-memory maps hold the handshake and focus state, and the
 * ChatListener reads focus through getFocusedPartner and clearFocus. Order matters: after A runs
 * connect B, B's accept A uses up the stored request and registers a SecureSession keyed with a
 * fresh EncryptionEngine key. Focus can only be set on a partner who already shares a session.
 */
package dev.zaldanex.e2echat.command;

import dev.zaldanex.e2echat.config.Settings;
import dev.zaldanex.e2echat.encryption.EncryptionEngine;
import dev.zaldanex.e2echat.session.SecureSession;
import dev.zaldanex.e2echat.session.SessionRegistry;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.jetbrains.annotations.NotNull;

public final class SecureCommand implements CommandExecutor {

    private final SessionRegistry sessionRegistry;
    private final EncryptionEngine encryptionEngine;
    private final Settings settings;
    /**
     * Holds one entry per target, so a second connect to the same target replaces the earlier
     * requester.
     */
    private final Map<UUID, UUID> pendingRequests = new ConcurrentHashMap<>(); // target -> requester
    /**
     * Holds at most one focused partner per player.
     */
    private final Map<UUID, UUID> focusedSessions = new ConcurrentHashMap<>(); // player -> focused partner

    public SecureCommand(SessionRegistry sessionRegistry, EncryptionEngine encryptionEngine, Settings settings) {
        this.sessionRegistry = sessionRegistry;
        this.encryptionEngine = encryptionEngine;
        this.settings = settings;
    }

    /**
     * Returns empty when the player has set no focus.
     */
    public Optional<UUID> getFocusedPartner(UUID uuid) {
        return Optional.ofNullable(focusedSessions.get(uuid));
    }
    
    public void clearFocus(UUID uuid) {
        focusedSessions.remove(uuid);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no subcommand, players get the help page and the console gets a one-line hint.
        if (args.length == 0) {
             if (sender instanceof Player player) {
                sendHelp(player);
            } else {
                sender.sendMessage(Component.text("E2EChat commands: reload", NamedTextColor.GOLD));
            }
            return true;
        }

        // Lower-casing makes subcommand names case-insensitive.
        String subCommand = args[0].toLowerCase();

        // Admin commands don't strictly need player context
        if (subCommand.equals("reload")) {
            // Reload is checked before the player-only gate so the console can run it. The
            // e2echat.admin permission is still required.
            if (!sender.hasPermission("e2echat.admin")) {
                 sender.sendMessage(settings.getMessage("no-permission"));
                 return true;
            }
            settings.load();
            sender.sendMessage(settings.getMessage("reloaded"));
            return true;
        }

        // Player only commands
        if (!(sender instanceof Player player)) {
            sender.sendMessage(settings.getMessage("only-players"));
            return true;
        }

        // An unknown subcommand falls through to the help page.
        switch (subCommand) {
            case "connect":
                return handleConnect(player, args);
            case "accept":
                return handleAccept(player, args);
            case "disconnect":
                return handleDisconnect(player, args);
            case "status":
                return handleStatus(player);
            case "focus":
                return handleFocus(player, args);
            default:
                sendHelp(player);
                return true;
        }
    }
    
    private boolean handleFocus(Player player, String[] args) {
        // Running focus with no player name clears the current focus.
        if (args.length < 2) {
            // Unfocus
            focusedSessions.remove(player.getUniqueId());
            sendMessageWithPrefix(player, "focus-cleared");
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(settings.getMessage("player-not-found"));
            return true;
        }
        
        // Focus is only accepted while a session with the target exists, and this is checked only
        // when the focus is set.
        if (sessionRegistry.getSession(player.getUniqueId(), target.getUniqueId()).isEmpty()) {
            sendMessageWithPrefix(player, "no-session-with", "target", target.getName());
            return true;
        }
        
        focusedSessions.put(player.getUniqueId(), target.getUniqueId());
        sendMessageWithPrefix(player, "focus-set", "target", target.getName());
        return true;
    }

    private boolean handleConnect(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(settings.getMessage("prefix").append(Component.text("Usage: /secure connect <player>", NamedTextColor.RED)));
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(settings.getMessage("player-not-found"));
            return true;
        }
        if (target.equals(player)) {
             player.sendMessage(settings.getMessage("cannot-connect-self"));
            return true;
        }

        // Get Bedrock names if possible
        String targetName = getDisplayName(target);
        String playerName = getDisplayName(player);

        // Records the caller as the requester for the target. For example, if A connects to B and
        // then C connects to B, only "accept C" works for B.
        pendingRequests.put(target.getUniqueId(), player.getUniqueId());
        sendMessageWithPrefix(player, "request-sent", "target", targetName);
        target.sendMessage(settings.getMessage("request-received", "player", playerName));
        return true;
    }

    private boolean handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(settings.getMessage("prefix").append(Component.text("Usage: /secure accept <player>", NamedTextColor.RED)));
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(settings.getMessage("player-not-found"));
            return true;
        }

        // The accept must name the player whose request is currently stored for the acceptor.
        // Otherwise it is refused with "no-pending-request".
        UUID requesterId = pendingRequests.get(player.getUniqueId());
        if (requesterId == null || !requesterId.equals(target.getUniqueId())) {
            sendMessageWithPrefix(player, "no-pending-request", "target", target.getName());
            return true;
        }

        // The request is removed before the key is made, so it is used up even if key generation
        // fails.
        pendingRequests.remove(player.getUniqueId());

        try {
            // The acceptor is passed as the first participant and the requester as the second.
            SecureSession session = new SecureSession(player.getUniqueId(), target.getUniqueId(), encryptionEngine.generateKey());
            sessionRegistry.registerSession(session);
            sendMessageWithPrefix(player, "connection-established", "target", target.getName());
            sendMessageWithPrefix(target, "connection-established", "target", player.getName());
        } catch (NoSuchAlgorithmException e) {
            // Only the acceptor is told when key generation throws.
            player.sendMessage(Component.text("Failed to generate secure key.", NamedTextColor.RED));
        }
        
        return true;
    }

    private boolean handleDisconnect(Player player, String[] args) {
        // Any further arguments are ignored, and pending requests stay as they are.
        sessionRegistry.removeSessions(player.getUniqueId());
        // The caller's focus entry is dropped together with the sessions.
        focusedSessions.remove(player.getUniqueId()); // Also clear focus
        sendMessageWithPrefix(player, "sessions-terminated");
        return true;
    }
    
    private boolean handleStatus(Player player) {
        Set<SecureSession> sessions = sessionRegistry.getSessions(player.getUniqueId());
        
        player.sendMessage(settings.getMessage("status-header"));
        
        if (sessions.isEmpty()) {
            player.sendMessage(settings.getMessage("status-no-sessions"));
        } else {
            player.sendMessage(settings.getMessage("status-sessions", "count", String.valueOf(sessions.size())));
            for (SecureSession session : sessions) {
                UUID otherId = session.getOpposite(player.getUniqueId());
                Player other = Bukkit.getPlayer(otherId);
                // An offline partner is shown by the first eight characters of the UUID string,
                // e.g. "Offline Player (1a2b3c4d)".
                String name = other != null ? other.getName() : "Offline Player (" + otherId.toString().substring(0, 8) + ")";
                player.sendMessage(settings.getMessage("status-partner-entry", "player", name));
            }
        }
        
        // Show focus status
        focusedSessions.entrySet().stream()
            .filter(e -> e.getKey().equals(player.getUniqueId()))
            .findFirst()
            .ifPresent(e -> {
                Player p = Bukkit.getPlayer(e.getValue());
                if (p != null) {
                    player.sendMessage(settings.getMessage("status-focused", "target", p.getName()));
                }
            });
            
        player.sendMessage(settings.getMessage("help-footer"));
        
        return true;
    }

    /**
     * Adds the ("prefix", raw prefix) pair after the caller's alternating key, value placeholders
     * so any template can place the prefix where it wants.
     */
    private void sendMessageWithPrefix(Player player, String key, String... placeholders) {
        String[] newPlaceholders = new String[placeholders.length + 2];
        System.arraycopy(placeholders, 0, newPlaceholders, 0, placeholders.length);
        newPlaceholders[placeholders.length] = "prefix";
        newPlaceholders[placeholders.length + 1] = settings.getRawMessage("prefix");
        
        player.sendMessage(settings.getMessage(key, newPlaceholders));
    }

    // Helper to get Floodgate name if possible
    private String getDisplayName(Player player) {
        try {
            if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
                FloodgatePlayer fPlayer = FloodgateApi.getInstance().getPlayer(player.getUniqueId());
                if (fPlayer != null) {
                    return fPlayer.getUsername();
                }
            }
        } catch (Throwable ignored) {
            // Ignore errors if Floodgate API fails or is missing
        }
        return player.getName();
    }

    private void sendHelp(Player player) {
        player.sendMessage(settings.getMessage("help-header"));
        player.sendMessage(settings.getMessage("help-connect"));
        player.sendMessage(settings.getMessage("help-focus"));
        player.sendMessage(settings.getMessage("help-unfocus"));
        player.sendMessage(settings.getMessage("help-msg"));
        player.sendMessage(settings.getMessage("help-disconnect"));
        // The reload line is listed only for holders of e2echat.admin, the same permission that
        // reload checks.
        if (player.hasPermission("e2echat.admin")) {
            player.sendMessage(settings.getMessage("help-reload"));
        }
        player.sendMessage(settings.getMessage("help-footer"));
    }
}
