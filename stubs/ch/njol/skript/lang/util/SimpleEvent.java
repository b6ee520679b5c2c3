// Stand-in for Skript's simple event type: written for Crux's tests from its callers.
package ch.njol.skript.lang.util;

public class SimpleEvent {}
