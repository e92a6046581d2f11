// Stand-in for the GBA emulator core, whose native library can't be had here: no game is run. It
// keeps the ROM path, options and keys it is given, logs each call under its own tag, and saves
// and restores that state in state files.
package com.androidemu;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Emulator {
    public static final String TAG = "Emulator";

    private static final String KEY_ROM = "rom";
    private static final String KEY_KEYS = "keys";

    private final Properties state = new Properties();

    public boolean initialize(String libdir, String datadir) {
        Log.i(TAG, "initialize " + libdir + " " + datadir);
        return true;
    }

    // The native loop runs until the process ends; here there is nothing to run.
    public void run() {
        Log.i(TAG, "run");
    }

    public void setKeyStates(int states) {
        Log.i(TAG, "setKeyStates " + states);
        state.setProperty(KEY_KEYS, String.valueOf(states));
    }

    public void setOption(String name, boolean value) {
        setOption(name, String.valueOf(value));
    }

    public void setOption(String name, String value) {
        Log.i(TAG, "setOption " + name + " " + value);
        state.setProperty(name, value);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public boolean loadBIOS(String file) {
        boolean loaded = new File(file).isFile();
        Log.i(TAG, "loadBIOS " + file + " " + loaded);
        return loaded;
    }

    public boolean loadROM(String file) {
        boolean loaded = new File(file).isFile();
        Log.i(TAG, "loadROM " + file + " " + loaded);
        if (loaded) {
            state.setProperty(KEY_ROM, file);
        }
        return loaded;
    }

    public void unloadROM() {
        Log.i(TAG, "unloadROM");
        state.remove(KEY_ROM);
    }

    public void saveState(String file) {
        try (OutputStream out = new FileOutputStream(file)) {
            state.store(out, null);
            Log.i(TAG, "saveState " + file);
        } catch (IOException e) {
            Log.e(TAG, "saveState " + file + " " + e);
        }
    }

    public void loadState(String file) {
        try (InputStream in = new FileInputStream(file)) {
            state.clear();
            state.load(in);
            Log.i(TAG, "loadState " + file + " " + state.getProperty(KEY_ROM));
        } catch (IOException e) {
            Log.e(TAG, "loadState " + file + " " + e);
        }
    }
}
