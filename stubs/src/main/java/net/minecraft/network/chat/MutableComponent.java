// Stand-in for net.minecraft.network.chat.MutableComponent: a literal or translatable text with a style and siblings; translations come from en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

/**
 * Fills translatable text from en_us only. Each namespace's assets/<namespace>/lang/en_us.json is
 * read once from the class path and cached for the life of the JVM, whereas the game uses the
 * selected language and rebuilds its table when resources reload.
 */
public class MutableComponent implements Component {
    /** Literal text, or null for a translatable component. */
    private final String text;
    /** Translation key, or null for a literal component. */
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(Objects.requireNonNull(text, "text"), null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, Objects.requireNonNull(key, "key"),
                args == null ? new Object[0] : args.clone());
    }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        this.style = op.apply(this.style);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = this.style.m_131157_(format);
        return this;
    }

    /** append(String): appends a literal sibling. */
    public MutableComponent m_130946_(String s) {
        return m_7220_(ofLiteral(s));
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        // Callers get a read-only view, so adding to it throws UnsupportedOperationException. The
        // game's MutableComponent hands out its own sibling list, which callers can change.
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : Lang.format(key, args));
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent c && Objects.equals(text, c.text)
                && Objects.equals(key, c.key) && Arrays.equals(args, c.args)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // Gives the displayed text, while the game's toString prints contents, siblings and style,
        // so logged or asserted components read differently here.
        return getString();
    }

    /** en_us translations, loaded per namespace from assets/<namespace>/lang/en_us.json on the class path. */
    private static final class Lang {
        private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
        private static final Map<String, Map<String, String>> BY_NAMESPACE = new ConcurrentHashMap<>();

        static String format(String key, Object[] args) {
            String template = lookup(key);
            if (template == null) {
                return key;
            }
            try {
                return fill(template, args);
            } catch (IllegalArgumentException e) {
                return template;
            }
        }

        /** The key's own namespace (second dot segment, e.g. "hud.mtccraft.x") first, then mtccraft, then minecraft. */
        private static String lookup(String key) {
            // Only the key's second segment, mtccraft and minecraft are searched, so a key kept in
            // another namespace's file stays untranslated; the game merges all loaded lang files.
            String[] parts = key.split("\\.");
            List<String> namespaces = new ArrayList<>();
            if (parts.length > 2 && parts[1].matches("[a-z0-9_.-]+")) {
                namespaces.add(parts[1]);
            }
            namespaces.add("mtccraft");
            namespaces.add("minecraft");
            for (String ns : namespaces) {
                String value = BY_NAMESPACE.computeIfAbsent(ns, Lang::load).get(key);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        private static Map<String, String> load(String namespace) {
            Map<String, String> map = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MutableComponent.class.getClassLoader();
            }
            try {
                Enumeration<URL> urls = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonElement json = JsonParser.parseReader(r);
                        if (json.isJsonObject()) {
                            JsonObject obj = json.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                                if (e.getValue().isJsonPrimitive()) {
                                    map.putIfAbsent(e.getKey(), e.getValue().getAsString());
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable lang file leaves its keys untranslated.
            }
            return map;
        }

        /** Fills %s, %n$s and %% as vanilla does; any other specifier is an error. */
        private static String fill(String template, Object[] args) {
            StringBuilder sb = new StringBuilder();
            Matcher m = FORMAT.matcher(template);
            int pos = 0;
            int next = 0;
            while (m.find(pos)) {
                sb.append(template, pos, m.start());
                String type = m.group(2);
                if ("%".equals(type) && m.group(1) == null) {
                    sb.append('%');
                } else if ("s".equals(type)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    if (index < 0 || index >= args.length) {
                        throw new IllegalArgumentException("No argument " + index + " for " + template);
                    }
                    Object arg = args[index];
                    sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
                } else {
                    throw new IllegalArgumentException("Unsupported format '" + m.group() + "' in " + template);
                }
                pos = m.end();
                if (m.end() == template.length()) {
                    break;
                }
            }
            if (pos < template.length()) {
                sb.append(template, pos, template.length());
            }
            return sb.toString();
        }
    }
}
