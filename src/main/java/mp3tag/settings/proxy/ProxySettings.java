/*
 * Holds a proxy user and password plus a host and port for http and for https, all as strings in
 * the form they are stored in the settings file.
 */
package mp3tag.settings.proxy;

/**
 * The proxy the program's requests go through
 */
public class ProxySettings {
    /**
     * Any field may be null or empty; ProxyHandler treats both as unset for the system properties
     * and the Authenticator. Ports are neither parsed nor checked here.
     */
    private final String proxyUser;
    private final String proxyPassword;
    private final String httpProxy;
    private final String httpPort;
    private final String httpsProxy;
    private final String httpsPort;

    public ProxySettings(String proxyUser, String proxyPassword, String httpProxy, String httpPort, String httpsProxy, String httpsPort) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.httpProxy = httpProxy;
        this.httpPort = httpPort;
        this.httpsProxy = httpsProxy;
        this.httpsPort = httpsPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }

    public String getHttpsPort() {
        return httpsPort;
    }
}
