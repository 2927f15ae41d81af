/*
 * Holds the network endpoints and flags as static fields. init builds every URL from one portal
 * address plus fixed paths and query suffixes, and must run before any URL field is read, since
 * each one stays null until then. toLocalAsset maps file names to local asset formats.
 */
package ralrarex.app.config;

import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

public final class UrlConfig {
    public static String baseUrl;
    public static String registerUrl;
    public static boolean enabled = true;
    public static int mode = 0;
    public static String carrier = "NULLGWDOCOMO";
    public static boolean debugMode = false;
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = false;
    public static boolean fullscreen = false;
    public static boolean adEnabled = false;
    public static int version;
    public static int errorCode = 0;
    public static boolean paused = false;
    private static boolean[] checks = null;
    public static String rankingUrl;
    public static String registerScoreUrl;
    public static String getScoreUrl;
    public static String stageUrl;
    public static String homeUrl;
    public static String saveUrl;

    public static String toLocalAsset(String url) {
        // Replaces .gif with .png, then .mld with .ogg, so a.gif becomes a.png.
        return StringUtil.replace(StringUtil.replace(url, ".gif", ".png"), ".mld", ".ogg");
    }

    public static void init() {
        String config = "depart_android_ja";
        String appKey = "";

        // 95 is '_', so appKey is the text before the first underscore, here depart.
        int underscore = config.indexOf(95);
        if (underscore != -1) {
            appKey = config.substring(0, underscore);
        }

        // The portal's address is a setting; without it the address stays as given.
        String portal = System.getProperty("depart.portal", "http://portal.example");
        UrlConfig.baseUrl = portal + "/j7hjT4ua/gm30/depart_android_ja.jar";
        String directory = baseUrl.substring(0, baseUrl.lastIndexOf(47) + 1);
        String host = directory.substring(0, directory.indexOf("/", 7)) + "/";

        String pidSuffix = "&pid=30";
        String uidSuffix = "uid=1&sid=PL91";

        // Every .php endpoint gets the same user and product query suffixes.
        registerUrl = directory + "regist.php?" + uidSuffix + pidSuffix;
        UrlConfig.rankingUrl = directory + "ranking.php?" + uidSuffix + pidSuffix;
        UrlConfig.registerScoreUrl = directory + "regist_score.php?" + uidSuffix + pidSuffix;
        UrlConfig.getScoreUrl = directory + "get_score.php?" + uidSuffix + pidSuffix;
        UrlConfig.stageUrl = directory + "903/";
        UrlConfig.homeUrl = host + "?" + uidSuffix + "&from=gm30";
        UrlConfig.saveUrl = directory + "save.php?" + uidSuffix + pidSuffix;
        baseUrl = portal + "/j7hjT4ua/gm30/depart_android_ja.jar";
        String fromSuffix = "?pid=30&from=on50";
        // This later assignment decides homeUrl, choosing the Japanese or the English portal path
        // by locale.
        UrlConfig.homeUrl = Localizer.isJapanese() ? "http://portal.example/android/" + fromSuffix : "http://portal.example/android/en/" + fromSuffix;
    }
}
