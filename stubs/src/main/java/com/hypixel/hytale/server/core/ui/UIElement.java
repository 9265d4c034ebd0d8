// Stand-in for one element of a custom page: a type, an optional #id, properties and child elements.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.annotation.Nullable;

public final class UIElement {
    private final String type;
    private final String id;
    /** Values are String, Message (a %translation), Double (a number) or Map (a tuple). */
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<UIElement> children = new ArrayList<>();

    public UIElement(String type, @Nullable String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public List<UIElement> getChildren() {
        return children;
    }

    @Nullable
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** The property as a reader sees it: translations resolved, whole numbers without decimals; null when unset. */
    @Nullable
    public String getPropertyText(String name) {
        Object value = properties.get(name);
        return value == null ? null : render(value);
    }

    public static String render(Object value) {
        if (value instanceof Message message) {
            return message.getPlainText();
        }
        if (value instanceof Double d) {
            return d == Math.rint(d) && !d.isInfinite() ? String.valueOf(d.longValue()) : d.toString();
        }
        if (value instanceof Map<?, ?> tuple) {
            StringJoiner sj = new StringJoiner(", ", "(", ")");
            tuple.forEach((k, v) -> sj.add(k + ": " + render(v)));
            return sj.toString();
        }
        return String.valueOf(value);
    }

    /** A deep copy; property values are immutable and shared. */
    public UIElement copy() {
        UIElement copy = new UIElement(type, id);
        copy.properties.putAll(properties);
        for (UIElement child : children) {
            copy.children.add(child.copy());
        }
        return copy;
    }

    /**
     * Resolves a selector below this element: space-separated #ids, each the first descendant with
     * that id inside the previous match, each optionally followed by [n] for the match's n-th child.
     * Returns null when any step finds nothing.
     */
    @Nullable
    public UIElement select(String selector) {
        String[] steps = selector.trim().split("\\s+");
        if (steps.length == 0 || steps[0].isEmpty()) {
            return null;
        }
        UIElement current = this;
        for (String step : steps) {
            int bracket = step.indexOf('[');
            String idPart = bracket < 0 ? step : step.substring(0, bracket);
            if (!idPart.startsWith("#") || idPart.length() < 2) {
                throw new IllegalArgumentException("Bad selector step '" + step + "' in '" + selector + "'");
            }
            current = current.findDescendant(idPart.substring(1));
            while (current != null && bracket >= 0) {
                int close = step.indexOf(']', bracket);
                if (close < 0) {
                    throw new IllegalArgumentException("Unclosed [ in selector '" + selector + "'");
                }
                int index = Integer.parseInt(step.substring(bracket + 1, close));
                current = index >= 0 && index < current.children.size() ? current.children.get(index) : null;
                bracket = step.indexOf('[', close);
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    @Nullable
    private UIElement findDescendant(String wantedId) {
        for (UIElement child : children) {
            if (wantedId.equals(child.id)) {
                return child;
            }
            UIElement found = child.findDescendant(wantedId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type + (id == null ? "" : " #" + id) + " " + properties + (children.isEmpty() ? "" : " " + children);
    }
}
