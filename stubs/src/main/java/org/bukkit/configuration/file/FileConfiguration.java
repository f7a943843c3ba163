// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file read with dotted paths such as "api.token". */
public class FileConfiguration {

    private final Object root;

    public FileConfiguration(File file) {
        Object loaded = null;
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            loaded = new Yaml().load(in);
        } catch (IOException e) {
            // No file: an empty configuration.
        }
        root = loaded;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> values = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Unlike Bukkit, which keeps only strings and primitive wrappers, this stub turns
            // every element, null included, into text.
            list.forEach(value -> values.add(String.valueOf(value)));
        }
        return values;
    }
}
