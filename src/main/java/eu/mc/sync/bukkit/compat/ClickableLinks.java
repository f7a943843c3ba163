package eu.mc.sync.bukkit.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns a section-coded message into an Adventure component in which every URL is clickable. The
 * text around the URLs is deserialized with {@link LegacyComponentSerializer}.
 */
final class ClickableLinks {

    /**
     * \S+ runs to the next whitespace, so closing punctuation is captured and has to be trimmed
     * afterwards.
     */
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    /** characters that read as sentence punctuation rather than as part of the link. */
    private static final String TRAILING = ".,;:!?)]}\"'";

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private ClickableLinks() {
    }

    /** Deserializes the section-coded message and makes every URL in it clickable. */
    static Component render(String message) {
        if (message == null) {
            return Component.empty();
        }
        Matcher matcher = URL.matcher(message);
        if (!matcher.find()) {
            return LEGACY.deserialize(message);
        }
        TextComponent.Builder builder = Component.text();
        int last = 0;
        // The find() above consumed the first match; without reset the loop would skip the first
        // URL.
        matcher.reset();
        while (matcher.find()) {
            String url = trimTrailing(matcher.group());
            // Each segment is deserialized on its own, so colour codes before a link do not carry
            // into the text after it.
            builder.append(LEGACY.deserialize(message.substring(last, matcher.start())));
            builder.append(link(url));
            last = matcher.start() + url.length();
        }
        builder.append(LEGACY.deserialize(message.substring(last)));
        return builder.build();
    }

    private static Component link(String url) {
        return Component.text(url)
                .color(NamedTextColor.AQUA)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(Component.text(url)));
    }

    /** strips trailing punctuation from the url; keeps the url as-is if nothing else would remain. */
    private static String trimTrailing(String url) {
        int end = url.length();
        while (end > 0 && TRAILING.indexOf(url.charAt(end - 1)) >= 0) {
            end--;
        }
        return end == 0 ? url : url.substring(0, end);
    }

}
