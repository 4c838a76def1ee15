// Stand-in for the Paper server API: a player or the console, an Adventure Audience that prints what it gets.
package org.bukkit.command;

import static net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public abstract class CommandSender implements Audience {
    private final String name;

    protected CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean hasPermission(String permission);

    protected void print(String line) {
        System.out.println(name + " " + line);
    }

    @Override
    public void sendMessage(Component message) {
        print("gets message: " + plainText().serialize(message));
    }
}
