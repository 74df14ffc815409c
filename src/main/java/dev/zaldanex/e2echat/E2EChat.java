/*
 * Starts the plugin and connects its parts. onEnable first installs the log filter and loads the
 * settings. It then builds one EncryptionEngine and one SessionRegistry, which both command
 * executors share. Last, it registers the two commands and a ChatListener. The listener gets the
 * same SecureCommand and MsgCommand instances, so all of them see the same session and focus
 * state. The getters only return non-null values after onEnable has run.
 */
package dev.zaldanex.e2echat;

import dev.zaldanex.e2echat.command.MsgCommand;
import dev.zaldanex.e2echat.command.SecureCommand;
import dev.zaldanex.e2echat.command.SecureTabCompleter;
import dev.zaldanex.e2echat.config.Settings;
import dev.zaldanex.e2echat.encryption.EncryptionEngine;
import dev.zaldanex.e2echat.listener.ChatListener;
import dev.zaldanex.e2echat.session.SessionRegistry;
import dev.zaldanex.e2echat.util.SecurityLogFilter;

import org.bukkit.plugin.java.JavaPlugin;

public final class E2EChat extends JavaPlugin {

    private EncryptionEngine encryptionEngine;
    private SessionRegistry sessionRegistry;
    private Settings settings;

    @Override
    public void onEnable() {
        // Register the security log filter
        SecurityLogFilter.register();

        // Load Settings
        this.settings = new Settings(this);
        this.settings.load();

        // Initialize Core Services
        this.encryptionEngine = new EncryptionEngine();
        this.sessionRegistry = new SessionRegistry();

        // Register Commands
        MsgCommand msgCommand = new MsgCommand(sessionRegistry, encryptionEngine, settings);
        // This exact SecureCommand object is passed to the ChatListener below, so the
        // pending-request and focus maps it keeps are the ones the listener reads.
        SecureCommand secureCommand = new SecureCommand(sessionRegistry, encryptionEngine, settings);
        SecureTabCompleter tabCompleter = new SecureTabCompleter();

        // Bukkit's getCommand returns null for a command that is not declared in plugin.yml, so
        // "msg" and "secure" must be declared there. One SecureTabCompleter serves both commands.
        getCommand("msg").setExecutor(msgCommand);
        getCommand("msg").setTabCompleter(tabCompleter);
        getCommand("secure").setExecutor(secureCommand);
        getCommand("secure").setTabCompleter(tabCompleter);

        // Register Listeners
        getServer().getPluginManager().registerEvents(
            new ChatListener(sessionRegistry, secureCommand, msgCommand, settings, getCommand("secure"), getCommand("msg")),
            this
        );

        getLogger().info("E2EChat has been enabled. Secure communication channels are ready.");
    }

    @Override
    public void onDisable() {
        getLogger().info("E2EChat has been disabled.");
    }

    public EncryptionEngine getEncryptionEngine() {
        return encryptionEngine;
    }

    public SessionRegistry getSessionRegistry() {
        return sessionRegistry;
    }

    public Settings getSettings() {
        return settings;
    }
}
