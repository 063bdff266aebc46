/*
 * Stand-in for Paybox's preference store, written for this project from its callers.
 * The preferences are java.util.prefs system nodes; the settings file named by the system
 * property pbx.preferences.file is loaded into them before the store answers available.
 */
package net.paybox.util.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PBXPreferences {

    public static final String SETTINGS_FILE_PROPERTY = "pbx.preferences.file";

    private static Log LOG = LogFactory.getLog(PBXPreferences.class);

    private static boolean loaded = false;

    public static synchronized boolean isBackingStoreAvailable() {
        if (!loaded) {
            final String file = System.getProperty(SETTINGS_FILE_PROPERTY);
            final String root = System.getProperty("java.util.prefs.systemRoot");
            if (root != null) {
                // java.util.prefs falls back to java.home when <root>/.systemPrefs is missing
                new File(root, ".systemPrefs").mkdirs();
            }
            try (InputStream in = new FileInputStream(file)) {
                Preferences.importPreferences(in);
                loaded = true;
                LOG.info("Settings loaded from " + file);
            } catch (final Exception e) {
                LOG.error("Cannot load the settings file " + file + " (system property "
                        + SETTINGS_FILE_PROPERTY + "): " + e);
            }
        }
        return loaded;
    }

    /**
     * @return the system node of the package of the given class
     */
    public static Preferences getSystemNode(final Class<?> c) {
        return Preferences.systemNodeForPackage(c);
    }
}
