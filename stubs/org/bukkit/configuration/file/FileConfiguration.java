// Stand-in for the server API's FileConfiguration: a YAML file read with SnakeYAML; a missing file reads as empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) return new FileConfiguration(Map.of());
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Malformed YAML throws here, where YamlConfiguration.loadConfiguration logs it and
            // returns an empty configuration.
            return new FileConfiguration(new Yaml().load(in));
        }
    }
}
