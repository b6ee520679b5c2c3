// Stand-in for Skript's parser types: written for Crux's tests from its callers.
package ch.njol.skript.lang;

public final class SkriptParser {
    private SkriptParser() {}

    public static final class ParseResult {}
}
