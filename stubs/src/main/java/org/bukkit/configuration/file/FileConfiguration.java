// Stand-in for the Bukkit API: a YAML file read with SnakeYAML, values found by dotted paths.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {

    private final Object root;

    public FileConfiguration(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            root = new Yaml().load(reader);
        }
    }

    /** The value at a path such as "messages.prefix" as text, or null when there is none. */
    public String getString(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node == null ? null : node.toString();
    }
}
