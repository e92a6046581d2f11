/*
 * A singleton that makes a game ROM available and then opens it. It takes the ROM from local
 * storage if it is already there, downloads it when the source contains "http", and otherwise
 * copies it from the app assets. init() must run first: it sets the storage folder and the
 * DownloadManagerPro that downloadFile relies on. Each started download is tracked in the
 * downloads map under its task token. The listener methods look the token up and report start,
 * progress, success or failure to the JavaScript callback names set by setCallback.
 */
package classic.gbaemu.games;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.util.Log;

import com.emu.download.core.DownloadManagerPro;
import com.emu.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Downloader implements DownloadManagerListener
{
	/**
	 * Created on the first instance() call, so every caller shares one storage folder, one
	 * callback set and one download map.
	 */
	private static Downloader _inst;
	public static final String DOWNLOAD_TAG = "GBA-Download";

    public static Downloader instance()
	{
		if (_inst == null)
		{
			_inst = new Downloader();
		}
		return _inst;
	}

	private static final int MAX_FILE_DOWNLOAD = 10;

    private DownloadManagerPro dm = null;

	/**
	 * Empty until init() runs, so every path helper called before it returns a bare relative name
	 * such as "abc.gba".
	 */
	private String folderStorage = "";

	@SuppressLint("SdCardPath")
	public void init()
	{
		folderStorage = "/data/data/" + App.instance.getPackageName() + "/download/";
		
		dm = new DownloadManagerPro(App.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);

        try
        {
            // Copies game_config.txt and gba_bios.bin from assets into the private "data"
            // directory only when they are missing; any failure is swallowed so init still
            // finishes.
            File datadir = App.instance.getDir("data", App.MODE_PRIVATE);
            copyAssetDirect(new File(datadir, "game_config.txt"));
            copyAssetDirect(new File(datadir, "gba_bios.bin"));
        }catch(Throwable err){}
	}
	
	/**
	 * JavaScript function names passed to App.callJS; they stay empty until setCallback is called.
	 */
	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";
	
	/**
	 * Maps the task token to the id and url of its game; entries are removed on completion or when
	 * startDownload throws.
	 */
	private Map<Long, DownloadState> downloads = new HashMap<Long, DownloadState>();
	
	public void setCallback(String sCB, String pCB, String cCB, String fCB)
	{
		startCB = sCB;
		progressCB = pCB;
		successCB = cCB;
		failCB = fCB;
	}
	public void openGame(String id, String url)
	{
		Log.i("GBE", "Open Game " + id + " | " + url);
		// A file already in the storage folder wins, so a downloaded or copied game is fetched
		// only once.
		if (isGameExists(id))
		{
			App.instance.openGame(getGamePath(id));
		}
		else if (isGameDownload(url))
		{
			downloadFile(id, url);
		}
		else
		{
			moveFile(id, url);
		}
		
	}
	
	public void downloadFile(String id, String url)
	{
		Log.i(DOWNLOAD_TAG, "DownloadFile " + id + " : " + url);
		int token = dm.addTask(id, url, true, true);
		
		DownloadState nState = new DownloadState(id, url);
		// The token is widened to long so the boxed key is a Long, which is what the listener's
		// taskId lookups box to; an Integer key would never equal it.
		downloads.put((long) token, nState);
		
		try
		{
			dm.startDownload(token);
			Log.i(DOWNLOAD_TAG, "StartDownload " + token + " | " + nState.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
			// Drops the entry before reporting failure, so no later event is reported for this
			// token.
			downloads.remove((long)token);
			failDownloadCB(id);
		}
	}

	public void moveFile(String id, String url)
	{
		Log.i(DOWNLOAD_TAG, "MoveFile " + id + " : " + url);
		try
		{
			AssetManager aMgr = App.instance.getAssets();
			// Here the url is an asset path, and the copy goes straight to the game's storage
			// path.
			boolean res = copyAsset(aMgr, url, getGamePath(id));
			if (res)
			{
                App.instance.openGame(getGamePath(id));
			}
			else
			{
				failDownloadCB(id);
			}
		} catch (Exception err)
		{
			failDownloadCB(id);
		}
    }

    public String getFolderStorage()
    {
        return folderStorage;
    }

    public String getGamePath(String id)
	{
		// For id "abc" this gives folderStorage + "abc.gba".
		return folderStorage + id + ".gba";
	}

    public String getGameSlotPath(String id, String slot)
    {
        // For id "abc" and slot "2" this gives folderStorage + "abc_2.bin"; the image helper below
        // gives "abc_2.png".
        return folderStorage + id + "_" + slot + ".bin";
    }

    public String getGameImageSlotPath(String id, String slot)
    {
        return folderStorage + id + "_" + slot + ".png";
    }

	private boolean isGameExists(String id)
	{
		File file = new File(getGamePath(id));
		return file.exists();
	}

	private boolean isGameDownload(String url)
	{
        return url.indexOf("http") > -1;
	}


	public void startDownloadCB(String id)
	{
		App.instance.callJS(startCB, id);
	}

	public void progressDownloadCB(String id, double percent)
	{
		try
		{
			// Sends, for example, {"id":"abc","per":42.5}; JSON errors are ignored and no progress
			// is sent.
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("per", percent);
			App.instance.callJS(progressCB, obj.toString());
		} catch (Exception err)
		{
		}
    }

	public void successDownloadCB(String id, String url)
	{
		App.instance.callJS(successCB, id);
	}

	public void failDownloadCB(String id)
	{
		App.instance.callJS(failCB, id);
	}

	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
	{
		Log.i(DOWNLOAD_TAG, "Copy assest " + fromAssetPath + " -> " + toPath);
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			// Removes a partly written target so isGameExists will not later treat it as a
			// complete game.
			new File(toPath).delete();
			return false;
		} finally
		{
			try
			{
				if (in != null) in.close();
			} catch (IOException e)
			{
			}
			try
			{
				if (out != null) out.close();
			} catch (IOException e)
			{
			}
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		// Copies in 1024-byte chunks until read returns -1 at end of stream.
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
    }

    // Copies the asset with the same name as the target file, unless the file is already there
    private boolean copyAssetDirect(File file) throws Throwable
    {
        // An existing file is kept as is, even if its content differs from the asset.
        if (file.exists())
        {
            return true;
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = App.instance.getAssets().open(file.getName());
            out = new FileOutputStream(file);

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            file.delete();
            return false;
        } finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                }
            }
            if (in != null)
            {
                in.close();
            }
        }
    }

	@Override
	public void OnDownloadStarted(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted " + taskId + " vs " + downloads.toString());
		
		// Resolves the task token back to the game id that downloadFile stored.
		DownloadState nState = downloads.get(taskId);
		startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused " + taskId);
	}

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength)
	{
		Log.i(DOWNLOAD_TAG, "onDownloadProcess " + taskId + " : " + percent + " : " + downloadedLength);
		
		DownloadState nState = downloads.get(taskId);
		// Keeps the latest percentage on the state before forwarding it to the progress callback.
		nState.per = percent;
		progressDownloadCB(nState.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished " + taskId);
	}

	@Override
	public void OnDownloadRebuildStart(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart " + taskId);
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished " + taskId);
	}

	@Override
	public void OnDownloadCompleted(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted " + taskId);
		DownloadState nState = downloads.get(taskId);
		// Reports success only and does not open the game; the entry is removed afterwards, so a
		// later event for this token finds no state.
		successDownloadCB(nState.id, nState.url);
		
		downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId)
	{
		Log.i(DOWNLOAD_TAG, "connectionLost " + taskId);
	}
}
