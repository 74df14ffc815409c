/*
 * Hides console log lines that record private-message and secure commands by attaching a Log4j
 * filter to the root logger. Each event's formatted message is lowercased and checked for the
 * server's command-issued text followed by one of the listed command names. Matching events are
 * denied, and all others are left neutral for the remaining filters.
 */
package dev.zaldanex.e2echat.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.bukkit.Bukkit;

public final class SecurityLogFilter extends AbstractFilter {

    /**
     * The cast to the Log4j core Logger only succeeds when the core implementation backs the root
     * logger. Any failure is caught and logged as a warning instead of propagating to the caller.
     */
    public static void register() {
        try {
            Logger root = (Logger) LogManager.getRootLogger();
            root.addFilter(new SecurityLogFilter());
        } catch (Throwable t) {
            Bukkit.getLogger().warning("Could not register secure log filter. Commands may be visible in console.");
        }
    }

    @Override
    public Filter.Result filter(LogEvent event) {
        if (event == null) return Filter.Result.NEUTRAL;
        String message = event.getMessage().getFormattedMessage();
        if (isSensitive(message)) {
            // DENY drops the event, while NEUTRAL lets later filters and the logger decide.
            return Filter.Result.DENY;
        }
        return Filter.Result.NEUTRAL;
    }

    private boolean isSensitive(String message) {
        if (message == null) return false;
        // The trailing space ends the command name, so "/m" does not also match "/me".
        String lower = message.toLowerCase() + " ";
        
        // Standard command logging patterns
        return lower.contains("issued server command: /msg ") ||
               lower.contains("issued server command: /tell ") ||
               lower.contains("issued server command: /w ") ||
               lower.contains("issued server command: /m ") ||
               lower.contains("issued server command: /message ") ||
               lower.contains("issued server command: /secure ");
    }
}
