/*
 * Gathers machine and settings details into one JSON object and posts it to a fixed analytics
 * endpoint. The MAC value and the language property come from members inherited from
 * AbstractMacAnalyzer; everything else comes from system properties, the screen and the property
 * file.
 */
package mp3tag.userAnalyzer;

import java.awt.Dimension;
import java.awt.Toolkit;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Sends user data to website
 */
public class PostUserAnalyzer extends AbstractMacAnalyzer {
	private static final Logger logger = LogManager.getLogger(PostUserAnalyzer.class);

	public static void sendUserData() throws Exception {

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		JSONObject params = new JSONObject();


		params.put("user", getMacAddress());
		params.put("os", System.getProperty("os.name"));
		params.put("res", screenSize.getWidth() + "x" + screenSize.getHeight());

		params.put("language", propertyHandler.getProperty("Language"));
		params.put("version", "5.1.0");
		// When no user is logged in, an empty user's id is sent instead of failing.
		params.put("user_id", UserController.getInstance().getUserData().orElse(UserData.EmptyUser()).getId());
		// The start counter is sent as "0" if it has never been stored.
		params.put("count", PropertyFileHandler.getInstance().getProperty("startCounter", "0"));
		params.put("errorReportStatus", PropertyFileHandler.getInstance().getProperty("sendErrorData"));
		
		// A failure while reading these two properties is only logged, and the post still goes out
		// without them.
		try {
			params.put("jdkBit", System.getProperty("sun.arch.data.model"));
			params.put("osBit", System.getProperty("os.arch"));			
		}catch(Exception ex) {
			logger.error("Erorr in user analyze", ex);
		}
		
		PostHandler postHandler = new PostHandler("https://rest.tagtool.example/api/v1/user/analyze");
		postHandler.sendJSONPost(params);
	}
}
