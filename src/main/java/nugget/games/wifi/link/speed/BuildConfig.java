package nugget.games.wifi.link.speed;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
