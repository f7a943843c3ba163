/*
 * Builds the status answer as a JSON string through chained setters on one JsonObject, and
 * separately turns an image file into a PNG data URL. Each setter adds or overwrites one key, so
 * calling a setter twice keeps the last value, and an unset field is simply absent from build's
 * output.
 */
package eu.mc.sync.logic.services.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** Der Server-Status als JSON-Objekt, und das Server-Icon als Data-URL. */
public final class ServerReport {

    private final JsonObject json = new JsonObject();

    private ServerReport() {
    }

    public static ServerReport builder() {
        return new ServerReport();
    }

    public ServerReport motd(String motd) {
        json.addProperty("motd", motd);
        return this;
    }

    public ServerReport version(String version) {
        json.addProperty("version", version);
        return this;
    }

    public ServerReport players(int players) {
        json.addProperty("players", players);
        return this;
    }

    public ServerReport maxPlayers(int maxPlayers) {
        json.addProperty("maxPlayers", maxPlayers);
        return this;
    }

    public ServerReport names(List<String> names) {
        JsonArray array = new JsonArray();
        names.forEach(array::add);
        json.add("names", array);
        return this;
    }

    public String build() {
        return json.toString();
    }

    /** "data:image/png;base64,..." aus der Datei, "" wenn es sie nicht gibt. */
    public static String iconFromFile(File file) {
        try {
            // The raw bytes are Base64-encoded and labelled as PNG whatever the file holds. For
            // example, the bytes 1, 2, 3 give AQID.
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // A missing or unreadable file gives an empty string instead of an error.
            return "";
        }
    }
}
