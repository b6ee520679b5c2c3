// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

public class TextDisplay extends Display {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
