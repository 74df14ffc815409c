/*
 * Handles /msg for players. It checks the sender, the argument count and that the target is
 * online, then joins the remaining words into the message. It looks up a SecureSession between the
 * two players in the shared SessionRegistry. Either branch shows the text to both sides through
 * the "secure-msg-to" and "secure-msg-from" templates, each carrying the configured prefix.
 */
package dev.zaldanex.e2echat.command;

import dev.zaldanex.e2echat.config.Settings;
import dev.zaldanex.e2echat.encryption.EncryptionEngine;
import dev.zaldanex.e2echat.session.SecureSession;
import dev.zaldanex.e2echat.session.SessionRegistry;

import java.util.Arrays;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class MsgCommand implements CommandExecutor {

    private final SessionRegistry sessionRegistry;
    private final EncryptionEngine encryptionEngine;
    private final Settings settings;

    public MsgCommand(SessionRegistry sessionRegistry, EncryptionEngine encryptionEngine, Settings settings) {
        this.sessionRegistry = sessionRegistry;
        this.encryptionEngine = encryptionEngine;
        this.settings = settings;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(settings.getMessage("only-players"));
            return true;
        }

        // args[0] is the target name and everything after it is the message, so at least one word
        // must follow the name.
        if (args.length < 2) {
            sendMessageWithPrefix(player, Component.text("Usage: /msg <player> <message>", NamedTextColor.RED));
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(settings.getMessage("player-not-found"));
            return true;
        }

        // Rebuilds the message from the split arguments, e.g. args ["p2", "hi", "there"] gives "hi
        // there".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        Optional<SecureSession> sessionOpt = sessionRegistry.getSession(player.getUniqueId(), target.getUniqueId());

        if (sessionOpt.isPresent()) {
            // Active session with the target
            sendEncryptedMessage(player, target, message, sessionOpt.get());
        } else {
             // No session: still shown with the secure message format
            sendSecurePlainMessage(player, target, message);
        }

        return true;
    }

    /**
     * The sender sees the template filled with "target" set to the receiver, and the receiver sees
     * it with "player" set to the sender. Both get the plaintext as "message".
     */
    private void sendEncryptedMessage(Player sender, Player receiver, String plaintext, SecureSession session) {
        sendMessageWithPrefix(sender, "secure-msg-to", "target", receiver.getName(), "message", plaintext);
        sendMessageWithPrefix(receiver, "secure-msg-from", "player", sender.getName(), "message", plaintext);
    }

    private void sendSecurePlainMessage(Player sender, Player receiver, String message) {
        sendMessageWithPrefix(sender, "secure-msg-to", "target", receiver.getName(), "message", message);
        sendMessageWithPrefix(receiver, "secure-msg-from", "player", sender.getName(), "message", message);
    }
    
    /**
     * Placeholders come as alternating key, value pairs, and the ("prefix", raw prefix text) pair
     * is added at the end. For example, ("target", "p2", "message", "hi") has length 4, so the new
     * array has length 6, with "prefix" at index 4 and the raw prefix at index 5.
     */
    private void sendMessageWithPrefix(Player player, String key, String... placeholders) {
        String[] newPlaceholders = new String[placeholders.length + 2];
        System.arraycopy(placeholders, 0, newPlaceholders, 0, placeholders.length);
        newPlaceholders[placeholders.length] = "prefix";
        newPlaceholders[placeholders.length + 1] = settings.getRawMessage("prefix");
        
        player.sendMessage(settings.getMessage(key, newPlaceholders));
    }
    
    /**
     * For text without a template, such as the usage line, this overload puts the rendered prefix
     * component in front of the given component.
     */
    private void sendMessageWithPrefix(Player player, Component message) {
        player.sendMessage(settings.getMessage("prefix").append(message));
    }
}
