// Stand-in for the game server's chat message: raw or translated text with parameters, colours and children.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class Message {
    private final String text;
    private final String translationKey;
    private final Map<String, Message> params = new LinkedHashMap<>();
    private final List<Message> children = new ArrayList<>();
    private String color;
    private boolean bold;

    private Message(String text, String translationKey) {
        this.text = text;
        this.translationKey = translationKey;
    }

    public static Message raw(@Nonnull String text) {
        return new Message(text, null);
    }

    public static Message empty() {
        return new Message("", null);
    }

    public static Message translation(@Nonnull String key) {
        return new Message(null, key);
    }

    public Message param(@Nonnull String name, @Nonnull Message value) {
        params.put(name, value);
        return this;
    }

    public Message param(@Nonnull String name, @Nonnull String value) {
        return param(name, raw(value));
    }

    public Message insert(@Nonnull Message child) {
        children.add(child);
        return this;
    }

    public Message insert(@Nonnull String child) {
        return insert(raw(child));
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /**
     * The text a reader sees: translations resolved (the key itself when unknown), {name} params filled
     * in, and colour codes such as "§c" taken out as a client renders them.
     */
    public String getPlainText() {
        StringBuilder sb = new StringBuilder();
        if (translationKey != null) {
            String resolved = I18nModule.get(translationKey);
            String s = resolved != null ? resolved : translationKey;
            for (Map.Entry<String, Message> p : params.entrySet()) {
                s = s.replace("{" + p.getKey() + "}", p.getValue().getPlainText());
            }
            sb.append(s);
        } else {
            sb.append(text);
        }
        for (Message child : children) {
            sb.append(child.getPlainText());
        }
        return sb.toString().replaceAll("§[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return getPlainText();
    }
}
