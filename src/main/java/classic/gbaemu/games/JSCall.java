/*
 * Static entry points that forward their arguments to App, Downloader and GameBilling, returning
 * simple strings or ints. Numeric ad types arrive as strings and are parsed here. The getters fall
 * back to fixed strings when a platform lookup throws. The last two methods send billing results
 * the other way: each URL-encodes a payload and evaluates a Bridge.* JavaScript call on the GL
 * thread through Cocos2dxJavascriptJavaBridge.
 */
package classic.gbaemu.games;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.billing.GameBilling;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JSCall
{
    public static void doAds(String type, boolean isFill)
    {
        // Integer.parseInt throws NumberFormatException on a non-numeric type such as "banner",
        // and that exception reaches the caller.
        App.instance.doAds(Integer.parseInt(type), isFill);
    }

	public static void doAdsX(String type, boolean isFill)
	{
        App.instance.doAdsX(Integer.parseInt(type), isFill);
	}

	public static void setBannerID(String id)
	{
        App.instance.setKeyBanner(id);
	}

	public static void setInterstitialID(String id)
	{
        App.instance.setKeyPage(id);
	}

	public static void setBannerIDX(String id)
	{
        App.instance.setKeyBannerX(id);
	}

	public static void setInterstitialIDX(String id)
	{
        App.instance.setKeyPageX(id);
	}

	public static void initIAP(String id)
	{
		GameBilling.instance().initBilling(id);
	}

	public static void buyItem(String id)
	{
		GameBilling.instance().onPurchaseItem(id);
	}

	public static void openInStore()
	{
        App.instance.openInStore();
	}

	public static String getDeviceId()
	{
		// Returned unchanged when the ANDROID_ID lookup throws.
		String ret = "Android_Unknow";
		try
		{
			ret = Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e)
		{
		}
		return ret;
	}

	public static String getVersionShort()
	{
		String ret = "0";
		try
		{
			PackageInfo pInfo = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0);
			// Gives the integer versionCode as a string, or "0" if the package lookup fails.
			ret = "" + pInfo.versionCode;
		} catch (Exception e)
		{
		}
		return ret;
	}

	public static String getBuildVersion()
	{
		String ret = "0.0";
		try
		{
			PackageInfo pInfo = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0);
			// String concatenation turns a null versionName into "null"; "0.0" is returned only
			// when the lookup throws.
			ret = "" + pInfo.versionName;
		} catch (Exception e)
		{
		}
		return ret;
	}

	public static String getAppKey()
	{
		String s = "gba";
		try
		{
            // Falls back to "gba" when App.generateHashKey throws.
            s = App.instance.generateHashKey();
		} catch (Exception e)
		{
		}
		return s;
	}

	public static void setupDownloaderCallback(String sCB, String pCB, String cCB, String fCB)
	{
		// These names are later used by Downloader for start, progress, success and failure
		// reports.
		Downloader.instance().setCallback(sCB, pCB, cCB, fCB);
	}

	public static void pauseEmulator(int on)
	{
        App.instance.doPauseEmulator(on);
	}

	public static void resetGame(String id, String url)
	{
        App.instance.resetGame(id, url);
	}

	public static void saveGame(String id, String isAuto)
	{
		App.instance.saveGame(id, isAuto);
	}

	public static void loadGame(String id, String isAuto)
	{
		App.instance.loadGame(id, isAuto);
	}

	public static void deleteSlot(String id, String isAuto)
	{
		App.instance.deleteSlot(id, isAuto);
	}

	public static void enableSound(int on)
	{
		App.instance.enableSound(on);
	}

	public static void gamePadPress(int key)
	{
		App.instance.emulatorAction(key);
    }

    public static void resizeGame()
    {
        App.instance.resizeScreen();
    }

	public static int isSlotAvailable(String id, String slotId)
	{
		// Converts the boolean to 1 or 0.
		return App.instance.checkGameSlotAvailable(id, slotId) ? 1 : 0;
	}

	public static String getSlotImage(String id, String slotId)
	{
		return "";
	}

	public static void openGame(String id, String url)
	{
		// Goes through the Downloader singleton, which picks opening, downloading or copying from
		// assets.
		Downloader.instance().openGame(id, url);
	}
	
	public static void closeGame()
	{
		App.instance.closeGame();
	}

    public static void responseProductInfo(final String obj)
    {
        // The JavaScript evaluation is posted to the GL thread rather than run on the calling
        // thread.
        App.instance.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // URL encoding keeps quotes and other special characters from ending the
                    // JavaScript string literal; a space becomes "+" and a quote becomes "%22".
                    String params = "\"" + URLEncoder.encode(obj, "UTF-8") + "\"";
                    String callback = "Bridge.onResponseProductDetails(" + params + ");";
                    Cocos2dxJavascriptJavaBridge.evalString(callback);
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void purchaseSuccess(final String obj)
    {
        App.instance.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Uses the same quoting as responseProductInfo, but the payload goes to
                    // Bridge.onPurchaseSuccess.
                    String params = "\"" + URLEncoder.encode(obj, "UTF-8") + "\"";
                    String callback = "Bridge.onPurchaseSuccess(" + params + ");";
                    Cocos2dxJavascriptJavaBridge.evalString(callback);
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
