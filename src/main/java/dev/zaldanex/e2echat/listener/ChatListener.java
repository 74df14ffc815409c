/*
 * Routes player chat and private-message commands through the plugin's secure-chat handling, and
 * tears down sessions when a player leaves. Chat from a player who has a focused partner, as
 * reported by SecureCommand, is cancelled and re-sent in a configured format only to the sender
 * and that partner, provided the partner is online and a session exists. Message and secure
 * commands are caught before normal command handling and passed straight to the command objects.
 * On quit, partners are notified, any partner focus pointing at the leaver is cleared, and the
 * leaver's sessions and own focus are dropped.
 */
package dev.zaldanex.e2echat.listener;

import dev.zaldanex.e2echat.command.MsgCommand;
import dev.zaldanex.e2echat.command.SecureCommand;
import dev.zaldanex.e2echat.config.Settings;
import dev.zaldanex.e2echat.session.SecureSession;
import dev.zaldanex.e2echat.session.SessionRegistry;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatListener implements Listener {

    private final SessionRegistry sessionRegistry;
    private final SecureCommand secureCommand;
    private final MsgCommand msgCommand;
    private final Settings settings;
    /**
     * Handed to onCommand as its command argument when onCommandPreprocess dispatches a command
     * itself.
     */
    private final PluginCommand securePluginCommand;
    private final PluginCommand msgPluginCommand;

    public ChatListener(
            SessionRegistry sessionRegistry, 
            SecureCommand secureCommand,
            MsgCommand msgCommand,
            Settings settings, 
            PluginCommand securePluginCommand,
            PluginCommand msgPluginCommand) {
        this.sessionRegistry = sessionRegistry;
        this.secureCommand = secureCommand;
        this.msgCommand = msgCommand;
        this.settings = settings;
        this.securePluginCommand = securePluginCommand;
        this.msgPluginCommand = msgPluginCommand;
    }

    /**
     * HIGHEST priority runs after most other handlers, and ignoreCancelled skips chat that is
     * already cancelled. The event is cancelled whenever the sender has a focus, even if the
     * message then cannot be delivered.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        secureCommand.getFocusedPartner(player.getUniqueId()).ifPresent(partnerId -> {
            // Cancelling first keeps the message out of public chat in every branch, including the
            // partner-offline and session-lost error paths.
            event.setCancelled(true);
            Player target = Bukkit.getPlayer(partnerId);
            if (target != null && target.isOnline()) {
                Optional<SecureSession> sessionOpt = sessionRegistry.getSession(player.getUniqueId(), partnerId);
                if (sessionOpt.isPresent()) {
                    // originalMessage is the text as the player sent it, before other listeners
                    // change it, and it is flattened to plain text so it can be placed into the
                    // configured format.
                    String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.originalMessage());
                    // The same component is sent to both players, so the sender sees exactly what
                    // the partner receives.
                    Component msg = settings.getMessage("secure-chat-format", "player", player.getName(), "message", plainMessage);
                    player.sendMessage(msg);
                    target.sendMessage(msg);
                } else {
                    player.sendMessage(settings.getMessage("session-lost", "prefix", settings.getRawMessage("prefix")));
                }
            } else {
                player.sendMessage(settings.getMessage("partner-offline", "prefix", settings.getRawMessage("prefix")));
            }
        });
    }

    /**
     * LOWEST priority lets this handler cancel and handle the command before other handlers run.
     * Matching uses a lowercased copy, and each prefix needs a trailing space, so a bare "/msg"
     * with no arguments falls through to normal handling.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage().toLowerCase();
        
        boolean isMsg = message.startsWith("/msg ") || message.startsWith("/tell ") || message.startsWith("/w ");
        boolean isSecure = message.startsWith("/secure ");

        if (isMsg || isSecure) {
            event.setCancelled(true);
            
            // Split off the command name and dispatch the rest as arguments
            String[] args = event.getMessage().substring(1).split(" ");
            // For "/tell Bob hi", substring(1).split(" ") gives ["tell", "Bob", "hi"], so
            // commandName is "tell" and commandArgs is ["Bob", "hi"].
            String commandName = args[0];
            String[] commandArgs = new String[args.length - 1];
            System.arraycopy(args, 1, commandArgs, 0, args.length - 1);

            if (isMsg) {
                // The typed alias (msg, tell or w) is passed as the label, while the secure
                // command always receives the fixed label "secure".
                msgCommand.onCommand(event.getPlayer(), msgPluginCommand, commandName, commandArgs);
            } else {
                secureCommand.onCommand(event.getPlayer(), securePluginCommand, "secure", commandArgs);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The sessions are read before removeSessions runs, because once the registry entry is
        // gone the leaver's partners can no longer be found.
        Set<SecureSession> sessions = sessionRegistry.getSessions(player.getUniqueId());
        
        for (SecureSession session : sessions) {
            Player partner = Bukkit.getPlayer(session.getOpposite(player.getUniqueId()));
            if (partner != null && partner.isOnline()) {
                partner.sendMessage(settings.getMessage("partner-disconnected", 
                        "prefix", settings.getRawMessage("prefix"),
                        "player", player.getName()));
                
                // Clear partner's focus if they were focused on the leaver
                secureCommand.getFocusedPartner(partner.getUniqueId()).ifPresent(focusId -> {
                    // Only a focus aimed at the leaver is cleared, so a partner focused on someone
                    // else keeps that focus.
                    if (focusId.equals(player.getUniqueId())) {
                        secureCommand.clearFocus(partner.getUniqueId());
                    }
                });
            }
        }
        sessionRegistry.removeSessions(player.getUniqueId());
        secureCommand.clearFocus(player.getUniqueId());
    }
}
