// Stand-in for Skript's three-valued logic type: written for Crux's tests from its callers.
package ch.njol.util;

public enum Kleenean { FALSE, UNKNOWN, TRUE }
