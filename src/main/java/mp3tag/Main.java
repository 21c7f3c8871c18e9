/*
 * Starts the JavaFX application. start records the instance and stage for static access, loads the
 * language bundle and applies the stored proxy. It then updates the settings, shows the main
 * window, and starts the version check and a background upload of user data. Other classes reach
 * the main window through getStage and getInstance, which are null until start runs.
 */
package mp3tag;

import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.userAnalyzer.PostUserAnalyzer;
import mp3tag.versionhandler.VersionHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the program and opens the main window
 */
public class Main extends Application {
    private static final Logger logger = LogManager.getLogger(Main.class);
    private static Main instance;
    private static Stage stage;
    private Controller controller;

    public static void main(String[] args) {
        launch(args);
    }

    public static Main getInstance() {
        return instance;
    }

    /**
     * @return the main window
     */
    public static Stage getStage() {
        return stage;
    }

    public Controller getController() {
        return controller;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Set first, because alerts and dialogs opened later use getStage as their owner.
        instance = this;
        stage = primaryStage;
        // Loaded with the JVM's default locale before the FXML loader needs it; the stored
        // Language setting is not used here.
        Controller.resourceBundle = ResourceBundle.getBundle("bundles.Language");
        // Before any request, so that every request goes through the stored proxy
        ProxyHandler.setProxySetting(ProxyHandler.getProxySettingsFromPropertyFile());

        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        // Example: a stored "4" becomes "5" and an unset counter becomes "1"; a value that is not
        // a number makes parseInt throw, and start fails.
        propertyHandler.setProperty("startCounter", String.valueOf(Integer.parseInt(propertyHandler.getProperty("startCounter", "0")) + 1));
        if (propertyHandler.getProperty("Language") == null) {
            propertyHandler.setProperty("Language", "en");
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/MainWindow.fxml"), Controller.resourceBundle);
        primaryStage.setScene(new Scene(loader.load()));
        controller = loader.getController();
        primaryStage.setTitle(Controller.resourceBundle.getString("main.title"));
        primaryStage.show();

        new VersionHandler("5.1.0", false);
        Thread userAnalyzer = new Thread(() -> {
            try {
                PostUserAnalyzer.sendUserData();
            } catch (Exception e) {
                logger.error("Cannot send user data", e);
            }
        });
        // As a daemon, an unfinished upload never keeps the JVM running after the window closes;
        // its failures are only logged.
        userAnalyzer.setDaemon(true);
        userAnalyzer.start();
    }

    /**
     * The first run has ended: from the next start on, the changelog can show
     */
    @Override
    public void stop() {
        PropertyFileHandler.getInstance().setProperty("firstStart", "false");
    }
}
