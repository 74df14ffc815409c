package dev.zaldanex.e2echat.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Suggests /secure subcommands and player names for /secure connect, accept and focus and for
 * /msg, narrowed to what starts with the word typed so far.
 */
public final class SecureTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> options = new ArrayList<>();
        boolean msg = command.getName().equalsIgnoreCase("msg");
        if (!msg && args.length == 1) {
            options.addAll(List.of("connect", "accept", "disconnect", "status", "focus"));
            // Offered only to holders of the permission that reload checks.
            if (sender.hasPermission("e2echat.admin")) {
                options.add("reload");
            }
        }
        boolean wantsName = msg
                ? args.length == 1
                : args.length == 2 && List.of("connect", "accept", "focus").contains(args[0].toLowerCase());
        if (wantsName) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                options.add(player.getName());
            }
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }
}
