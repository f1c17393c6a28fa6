/*
 * Holds static defaults shared across the program. CacheManager copies cacheEnabled, maxSessions
 * and maxPages into its own fields when constructed, so later changes to those do not reach it.
 * threadCount is read in init and idleTimeout on every timer call.
 */
package unnamed;

public final class Config
{
    public static boolean debugEnabled=true, reportEnabled=true;
    public static byte maxRetries=3, maxEntries=20;
    public static int bufferSize=5120;
    public static boolean cacheEnabled=true;
    public static int idleTimeout=480000, pageTimeout=600000, maxPages=5, threadCount=2;
    public static boolean preloadEnabled=true, compressEnabled=true;
    public static int readBufferSize=2048;
    public static short maxSessions=30, minFreeSpace=5, maxHosts=2;
    public static long quotaBytes=307200L, limitBytes=307200L, warnBytes=153600L, maxCacheBytes=512000L;
    public static String homeUrl="http://my.portal.example/u", reportUrl="http://sec.portal.example/Security/report.jsp", helpUrl="http://help.portal.example/g/javamimi_help.html";
}
