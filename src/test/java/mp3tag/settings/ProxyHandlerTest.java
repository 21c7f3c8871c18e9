/*
 * Checks that ProxyHandler stores the HTTPS host and port under httpsProxyUrl and httpsProxyPort
 * and copies them to https.proxyHost and https.proxyPort. http.proxyHost stays unset when the HTTP
 * fields are empty. An all-empty setting clears the JVM properties again, and the proxy user can
 * be read back from the settings.
 */
package mp3tag.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;

import org.junit.jupiter.api.Test;

class ProxyHandlerTest {

    @Test
    void settingsAreStoredUnderTheDownloadersNamesAndAppliedToTheJvm() {
        // The earlier settings are saved and restored in finally, because other tests in the JVM
        // may rely on the proxy that FxTestSupport set.
        ProxySettings before = ProxyHandler.getProxySettingsFromPropertyFile();
        try {
            ProxyHandler.setProxySetting(new ProxySettings("user", "secret", "", "", "proxy.test", "3129"));

            assertEquals("proxy.test", PropertyFileHandler.getInstance().getProperty("httpsProxyUrl"));
            assertEquals("3129", PropertyFileHandler.getInstance().getProperty("httpsProxyPort"));
            assertEquals("proxy.test", System.getProperty("https.proxyHost"));
            assertEquals("3129", System.getProperty("https.proxyPort"));
            assertNull(System.getProperty("http.proxyHost"));
            assertEquals("user", ProxyHandler.getProxySettingsFromPropertyFile().getProxyUser());

            ProxyHandler.setProxySetting(new ProxySettings("", "", "", "", "", ""));
            assertNull(System.getProperty("https.proxyHost"));
            assertNull(System.getProperty("https.proxyPort"));
        } finally {
            ProxyHandler.setProxySetting(before);
        }
    }
}
