/*
 * Holds one download's id, url, progress and state code, starting at zero progress in the
 * downloading state. toString joins id, progress and state with | characters.
 */
package classic.gbaemu.games;

public class DownloadState {
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_FAIL = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSE = 3;

    public String id;
    public String url;
    public double per;
    public int state;

    public DownloadState(String _id, String _url) {
        id = _id;
        url = _url;
        per = 0;
        state = STATE_DOWNLOADING;
    }

    public String toString() {
        return id + "|" + per + "|" + state;
    }
}
