package classic.gbaemu.games;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests read back: the log lines of a tag, and the script lines the bridge was handed.
 */
public class ScriptCalls {
    /**
     * The message of each line logged under the tag, in the order it was logged.
     */
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The script lines sent so far, each as the function's name and its decoded argument. */
    public static List<String> sent() throws Exception {
        List<String> calls = new ArrayList<String>();
        for (String line : logs(Cocos2dxJavascriptJavaBridge.TAG)) {
            // Bridge lines have the shape name("encoded"). The name drops the one character before
            // the first quote, and the text between the outer quotes is URL-decoded: f("a%20b")
            // gives "f a b". A line with no quote throws.
            int quote = line.indexOf('"');
            calls.add(line.substring(0, quote - 1) + " " + URLDecoder.decode(line.substring(quote + 1, line.lastIndexOf('"')), "UTF-8"));
        }
        return calls;
    }

    /** Runs the main thread's queue until a sent line starts with the prefix, for at most ten seconds. */
    public static void waitFor(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            for (String call : sent()) {
                if (call.startsWith(prefix)) {
                    return;
                }
            }
            // The sleep gives the download thread time to post its next line.
            Thread.sleep(20);
        }
        throw new AssertionError("No " + prefix + " in " + sent());
    }
}
