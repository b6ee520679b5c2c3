package crux.server.core;

/** Message lookup. The {@code p.xxxxxxxx} keys stand for hidden text, so a key is returned as given. */
public final class L {
    private L() {}

    public static String t(String key) {
        return key;
    }
}
