package dev.zaldanex.e2echat.config;

import dev.zaldanex.e2echat.E2EChat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The messages of config.yml, kept in the plug-in's data folder, as MiniMessage templates.
 */
public final class Settings {

    private final E2EChat plugin;

    public Settings(E2EChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes the default config.yml when the data folder has none, then (re)reads it.
     */
    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
    }

    public String getRawMessage(String key) {
        return plugin.getConfig().getString("messages." + key);
    }

    /**
     * Renders the template of key. Placeholders are name/value pairs written as &lt;name&gt; in the
     * template; the "prefix" value is rendered as MiniMessage, every other value as plain text.
     */
    public Component getMessage(String key, String... placeholders) {
        TagResolver.Builder resolver = TagResolver.builder();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            resolver.resolver("prefix".equals(placeholders[i])
                    ? Placeholder.parsed(placeholders[i], placeholders[i + 1])
                    : Placeholder.unparsed(placeholders[i], placeholders[i + 1]));
        }
        return MiniMessage.miniMessage().deserialize(getRawMessage(key), resolver.build());
    }
}
