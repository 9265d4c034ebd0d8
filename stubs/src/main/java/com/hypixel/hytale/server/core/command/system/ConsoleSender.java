// Stand-in for the server console: prints each message as plain text on stdout and keeps it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConsoleSender implements CommandSender {
    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private final List<String> messages = new CopyOnWriteArrayList<>();

    private ConsoleSender() {
    }

    @Override
    public void sendMessage(Message message) {
        String text = message.getPlainText();
        messages.add(text);
        System.out.println(text);
        System.out.flush();
    }

    /** Everything sent to the console so far. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String getDisplayName() {
        return "Console";
    }

    /** The console may run every command. */
    @Override
    public boolean hasPermissionGroup(String group) {
        return true;
    }
}
