package com.google.firebase.remoteconfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config (the firebase-config library is not served to this build).
 * The values come from the properties file named by the system property
 * {@code speakingbuttons.remoteconfig}; a key the file lacks, or no file, gives "".
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        String path = System.getProperty("speakingbuttons.remoteconfig");
        if (path == null || path.isEmpty()) return "";
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return "";
        }
        return properties.getProperty(key, "");
    }
}
