package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Die Konsole, verkleidet: ein {@link ConsoleCommandSender}-Stellvertreter, der jeden Aufruf an
 * die echte Konsole weiterreicht und dabei den Text von {@code sendMessage()} mitliest.
 *
 * Laesst sich kein Stellvertreter bauen, wird die echte Konsole verwendet und nichts
 * mitgelesen.
 */
final class CapturingConsole {

    /**
     * Capturing stops once either limit is reached. The check runs before a line is added, so the
     * last line can overshoot: 1400 characters plus a 300-character line stores 1700.
     */
    private static final int MAX_LINES = 30;
    private static final int MAX_CHARS = 1500;

    private final List<String> lines = new ArrayList<>();
    private final ConsoleCommandSender real;
    private int chars;

    CapturingConsole(ConsoleCommandSender real) {
        this.real = real;
    }

    /** Ein Stellvertreter der echten Konsole, der {@code sendMessage()} mitliest. */
    ConsoleCommandSender sender() {
        try {
            // The proxy implements only ConsoleCommandSender, so every call on it goes through
            // Handler.
            return (ConsoleCommandSender) Proxy.newProxyInstance(
                    ConsoleCommandSender.class.getClassLoader(),
                    new Class<?>[]{ConsoleCommandSender.class},
                    new Handler());
        } catch (RuntimeException e) {
            // Kein Proxy, kein Mitlesen — verloren geht nur der Text, nie der Befehl.
            return real;
        }
    }

    /** Alles Mitgelesene, begrenzt auf wenige Zeilen und Zeichen. */
    String output() {
        return String.join("\n", lines);
    }

    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only calls named sendMessage are read. Every call, sendMessage included, still goes
            // to the real console with its arguments unchanged.
            if ("sendMessage".equals(method.getName()) && args != null) {
                for (Object argument : args) {
                    capture(argument);
                }
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // Unwrapped so the caller sees the exception the real console threw, not the
                // reflection wrapper.
                throw e.getCause();
            }
        }
    }

    private void capture(Object argument) {
        if (argument == null) {
            return;
        }
        if (argument instanceof Object[] array) {
            // Der String[]-Ueberladungs-Fall: sendMessage("erste", "zweite").
            for (Object part : array) {
                capture(part);
            }
            return;
        }
        String line = text(argument);
        if (line != null && !line.isEmpty()
                && lines.size() < MAX_LINES && chars < MAX_CHARS) {
            lines.add(line);
            chars += line.length();
        }
    }

    /**
     * Klartext aus beidem, was Befehle senden: fertigem Text oder einer Adventure-Komponente —
     * Adventure wird zur Laufzeit ueber Reflection angesprochen.
     */
    private static String text(Object argument) {
        // Strings are trimmed, so whitespace-only text becomes empty and is not captured.
        if (argument instanceof String s) {
            return s.trim();
        }
        try {
            Class<?> plain = Class.forName(
                    "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            Class<?> component = Class.forName("net.kyori.adventure.text.Component");
            // Anything that is neither a String nor a Component yields null and is skipped.
            if (!component.isInstance(argument)) {
                return null;
            }
            Object serializer = plain.getMethod("plainText").invoke(null);
            Object serialized = serializer.getClass().getMethod("serialize", component)
                    .invoke(serializer, argument);
            return serialized == null ? null : serialized.toString().trim();
        } catch (Exception e) {
            // Kein Adventure auf diesem Server, oder die API sieht anders aus —
            // die Meldung geht verloren, der Befehl nicht.
            return null;
        }
    }
}
