/*
 * Decides, at most once per calendar day or whenever the user asks, whether to query the release
 * service. The network work runs on a background Task, and the matching dialog is shown from the
 * Task's success handler. The background call compares the app version with the current remote
 * release and with the stored latestVersion property, then returns one of four outcomes. For the
 * changelog outcome, a second Task fetches the release notes and shows them in German or English.
 * The version fields are written in the background call and read later by the success handlers.
 */
package mp3tag.versionhandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.Main;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for checking the current version of mp3TagsForTracks
 */
public class VersionHandler extends JsonRequestHandler {
	/**
	 * Matches the ISO form that LocalDate.toString writes in checkUpdateTime, so a stored date
	 * parses back correctly.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private final Logger logger = LogManager.getLogger(VersionHandler.class);
	private final String versionNumber;
	private final ResourceBundle bundle;
	private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
	private Version versionFromApp;
	private Version versionFromJson;
	private VersionResponse versionResponse;

	/**
	 * Constructs a new VersionHandler
	 * 
	 * @param versionNumber The current version number of mp3TagsForTracks
	 * @param userAction    A flag indicating if the check was triggered by the
	 *                      user
	 */
	public VersionHandler(String versionNumber, boolean userAction) {
		// The resource bundle is read from Controller's static field at construction time and is
		// later used for every dialog text.
		this.bundle = Controller.resourceBundle;
		this.versionNumber = versionNumber;
		// The date check runs first and records today's date even when userAction is true.
		if (checkUpdateTime()|| userAction) {
			checkForNewVersion(userAction);
		}

	}

	/**
	 * Checks in a background task if a new version is available (not blocking
	 * user activities)
	 */
	private void checkForNewVersion(final boolean userAction) {
		Task<VersionDialogResultType> versionChecker = new Task<>() {

			@Override
			protected VersionDialogResultType call() throws Exception {
				// "0" is used when no version has been recorded yet.
				Version versionFromProperties = new Version(PropertyFileHandler.getInstance().getProperty("latestVersion", "0"));
				versionFromApp = new Version(versionNumber);
				versionResponse = getCurrentVersionNumberFromJson();
				versionFromJson = new Version(versionResponse.getVersion());
				// Chooses among three outcomes. A user-triggered check with the app at or above
				// the remote release gives NO_NEW_VERSION. Otherwise, a remote release above the
				// app gives NEW_VERSION. Otherwise, a stored latestVersion below the app means the
				// app was updated, so the property is set to the app version and SHOW_CHANGELOG is
				// returned. For example, with the app equal to the remote release and a lower
				// stored version, an automatic check gives SHOW_CHANGELOG. A user-triggered check
				// gives NO_NEW_VERSION and leaves the property unchanged.
				if ((versionFromApp.compareTo(versionFromJson) == 0 || versionFromApp.compareTo(versionFromJson) > 0)
						&& userAction) {
					logger.info("Keine neue Version verfügbar");
					return VersionDialogResultType.NO_NEW_VERSION;
				} else {
					if (versionFromApp.compareTo(versionFromJson) < 0) {
						logger.info("Neue Version verf\u00fcgbar");
						return VersionDialogResultType.NEW_VERSION;
					} else if (versionFromProperties.compareTo(versionFromApp) < 0) {
						logger.info("Update gemacht - zeige Changelog");
						PropertyFileHandler.getInstance().setProperty("latestVersion", versionFromApp.get());
						return VersionDialogResultType.SHOW_CHANGELOG;	
					}
				}
				return VersionDialogResultType.NO_ACTION;
			}

		};
		
		// Success handlers of a JavaFX Task run on the application thread, so the dialogs are
		// built there; NO_ACTION shows nothing.
		versionChecker.setOnSucceeded(b -> {
			
			if (versionChecker.getValue() == VersionDialogResultType.NO_NEW_VERSION) {

				StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION,
						bundle.getString("version.noNewVersion"),
						bundle.getString("version.noNewVersion.message") + " " + versionFromApp.get()
								+ " " + bundle.getString("version.noNewVersion.message2"));
				
			}
			if (versionChecker.getValue() == VersionDialogResultType.NEW_VERSION) {
				StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
						bundle.getString("version.newVersion") + " (v" + versionFromJson.get() + ")",
						bundle.getString("version.newVersion.message"),
						new ButtonType(bundle.getString("version.goToWebsite"),
								ButtonBar.ButtonData.OK_DONE),
					() -> Controller.openExternalWebsite("https://tagtool.example/" + propertyHandler.getProperty("Language") + "/download"),
					null, null, true);
			}
			
			if(versionChecker.getValue() == VersionDialogResultType.SHOW_CHANGELOG) {
				Task<List<String>> changelogGetter = new Task<List<String>>() {

					@Override
					protected List<String> call() throws Exception {
						// Notes are requested for the hard-coded version string, not for
						// versionFromApp.
						List<ChangelogResponse> changelog = getChangelogFromJson(
								"5.1.0");
						List<String> changelogText = new ArrayList<>();
						for (ChangelogResponse c : changelog) {
							// The language is read for every entry. Only "de" selects the German
							// text; anything else, including a missing property, gives English.
							String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
							if(currentLanguage.equals("de")) {
								changelogText.add(c.getTextDe());							
							}else {
								changelogText.add(c.getTextEn());
							}
						}
						return changelogText;
					}
				};
				changelogGetter.setOnFailed(changelogEvent -> {
					logger.error("Error in Version Handler", changelogGetter.getException());
				});
				changelogGetter.setOnSucceeded(changelogEvent -> {
					// The blocking overlay is shown before the changelog alert is created and
					// removed once createAlertWithButtonsAndList returns.
					BlockingRectangle.getInstance().showBlockingRectangle(true);		
					StaticAlertHandler.createAlertWithButtonsAndList(Alert.AlertType.INFORMATION,
							bundle.getString("version.showChangelog"),
							bundle.getString("version.showChangelog") + " in v5.1.0",
							changelogGetter.getValue().toArray(new String[changelogGetter.getValue().size()]),
							new ButtonType(Controller.resourceBundle.getString("alert.donate.donateButton")),
							() -> Main.getInstance().getController().openDonateUrl(), null, null, true);
					BlockingRectangle.getInstance().showBlockingRectangle(false);
					});
				// The changelog task starts only when firstStart is stored as false. With the
				// default "true" nothing is fetched, even though latestVersion has already been
				// updated.
				if (!Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("firstStart","true"))) {
					new Thread(changelogGetter).start();
				}
			}
		});
		
		// Network or JSON failures in the background call are only logged, so no dialog appears,
		// even for a user-triggered check.
		versionChecker.setOnFailed(e -> {
			logger.error("Error in Version Handler", versionChecker.getException());
		});
		
		new Thread(versionChecker).start();

	}
	/**
	 * Returns true if there is a new date in property
	 * @return {@code true} if it is a new day
	 */
	private boolean checkUpdateTime()
	{
		LocalDate currentDate = LocalDate.now();
		LocalDate lastUpdateCheckDate;
		// A missing entry is treated as yesterday, so the first check always runs. Any stored date
		// other than today, including a future one, also returns true.
		String dateString = propertyHandler.getProperty("LastUpdateCheck");
		
		if(dateString != null) {
			lastUpdateCheckDate = LocalDate.parse(dateString, DATE_TIME_FORMATTER);
		}else {
			lastUpdateCheckDate = currentDate.minusDays(1);
		}
		
		// Today's date is written before returning, so a second call on the same day returns
		// false.
		propertyHandler.setProperty("LastUpdateCheck", currentDate.toString());
		return lastUpdateCheckDate.isAfter(currentDate) || lastUpdateCheckDate.isBefore(currentDate);	
	}

	/**
	 * SimpleGetRequest
	 * 
	 * @return {@link VersionResponse} with new Version information
	 * @throws IOException by failed or interrupted I/O operations
	 */
	private VersionResponse getCurrentVersionNumberFromJson() throws IOException {
		JSONObject version = readJsonFromUrl("https://rest.tagtool.example/api/v1/release/current");
		return new VersionResponse(version.getString("version"));
	}

	private List<ChangelogResponse> getChangelogFromJson(String versionNumber) throws IOException {
		JSONArray changelog = readJsonArrayFromUrl("https://rest.tagtool.example/api/v1/release/notes/" + versionNumber);
		List<ChangelogResponse> responses = new ArrayList<>();

		// Each element must carry version, type, textEn and textDe strings. getString throws on a
		// missing key, which fails the changelog task, and that failure is only logged.
		for (int i = 0; i < changelog.length(); i++) {
			JSONObject obj = changelog.getJSONObject(i);
			responses.add(new ChangelogResponse(obj.getString("version"), obj.getString("type"), obj.getString("textEn"), obj.getString("textDe")));
		}
		return responses;
	}

	/**
	 * NO_ACTION covers an automatic check with no newer release and no recorded update.
	 */
	private enum  VersionDialogResultType{
		NO_ACTION, NO_NEW_VERSION, SHOW_CHANGELOG, NEW_VERSION
	}
}
