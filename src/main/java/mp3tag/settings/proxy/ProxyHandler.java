/*
 * Applies one ProxySettings in three places: the settings file, the JVM's http and https proxy
 * system properties, and the default Authenticator. Main.start reads the stored settings back
 * through getProxySettingsFromPropertyFile and passes them to setProxySetting, so the stored proxy
 * is in effect before the first request.
 */
package mp3tag.settings.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the proxy settings and applies them to the JVM
 */
public class ProxyHandler {

    public static void setProxySetting(ProxySettings proxySettings) {
        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        // Null values remove their keys and empty strings are stored as empty; each of these calls
        // writes the settings file again.
        propertyHandler.setProperty("proxyUser", proxySettings.getProxyUser());
        propertyHandler.setProperty("proxyPassword", proxySettings.getProxyPassword());
        propertyHandler.setProperty("httpProxyUrl", proxySettings.getHttpProxy());
        propertyHandler.setProperty("httpProxyPort", proxySettings.getHttpPort());
        propertyHandler.setProperty("httpsProxyUrl", proxySettings.getHttpsProxy());
        propertyHandler.setProperty("httpsProxyPort", proxySettings.getHttpsPort());

        // An empty or null value clears the system property, so a removed proxy no longer applies
        // to later connections.
        setSystemProperty("http.proxyHost", proxySettings.getHttpProxy());
        setSystemProperty("http.proxyPort", proxySettings.getHttpPort());
        setSystemProperty("https.proxyHost", proxySettings.getHttpsProxy());
        setSystemProperty("https.proxyPort", proxySettings.getHttpsPort());

        if (StringUtils.isNotEmpty(proxySettings.getProxyUser())) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials are offered only for proxy challenges, and a server asking for a
                    // login gets null; a null password is sent as an empty one.
                    if (getRequestorType() != RequestorType.PROXY) {
                        return null;
                    }
                    return new PasswordAuthentication(proxySettings.getProxyUser(), StringUtils.defaultString(proxySettings.getProxyPassword()).toCharArray());
                }
            });
        } else {
            // Without a user, any earlier default Authenticator is removed.
            Authenticator.setDefault(null);
        }
    }

    public static ProxySettings getProxySettingsFromPropertyFile() {
        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        return new ProxySettings(propertyHandler.getProperty("proxyUser"), propertyHandler.getProperty("proxyPassword"),
                propertyHandler.getProperty("httpProxyUrl"), propertyHandler.getProperty("httpProxyPort"),
                propertyHandler.getProperty("httpsProxyUrl"), propertyHandler.getProperty("httpsProxyPort"));
    }

    private static void setSystemProperty(String key, String value) {
        if (StringUtils.isEmpty(value)) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
