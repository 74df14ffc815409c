// Stand-in for the Bukkit API: whatever a sender receives is printed as "[NAME] text" in plain text.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    default void sendMessage(Component message) {
        System.out.println("[" + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
