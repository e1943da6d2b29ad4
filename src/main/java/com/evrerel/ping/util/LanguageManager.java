package com.evrerel.ping.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The plug-in's texts. The engine loads the plug-in through a DexClassLoader, so they are no
 * Android resources: each language is a UTF-8 table, lang_CODE.properties, beside the class given
 * to init and read through its loader. "en" gives English; any other code, or none, Chinese (zh).
 */
public class LanguageManager {
    private static final String TAG = "LanguageManager";
    private static LanguageManager instance;
    private final Properties texts = new Properties();

    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public synchronized void init(Class<?> clazz, String languageCode) {
        String code = "en".equalsIgnoreCase(languageCode) ? "en" : "zh";
        texts.clear();
        InputStream in = clazz.getResourceAsStream("lang_" + code + ".properties");
        try {
            texts.load(new InputStreamReader(in, "UTF-8"));
            in.close();
        } catch (Exception e) {
            OTSLog.e(TAG, "init " + code + "-->" + e.getMessage());
        }
    }

    /**
     * Gives the key itself when the table lacks it.
     */
    public synchronized String getString(String key) {
        return texts.getProperty(key, key);
    }

    /**
     * The text is a format string that takes arg at its %s.
     */
    public String getString(String key, String arg) {
        return String.format(getString(key), arg);
    }

    public synchronized void release() {
        texts.clear();
    }
}
