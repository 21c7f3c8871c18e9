package mp3tag.userAnalyzer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * Identifies this machine by a hardware address
 */
public abstract class AbstractMacAnalyzer {
    protected static IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * @return the hardware address of the first network interface that has one, as AA-BB-..., or
     * null when none has
     */
    static String getMacAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder address = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    address.append(String.format("%02X%s", mac[i], i < mac.length - 1 ? "-" : ""));
                }
                return address.toString();
            }
        }
        return null;
    }
}
