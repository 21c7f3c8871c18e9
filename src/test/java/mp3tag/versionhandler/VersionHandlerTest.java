/*
 * Checks how Version orders release numbers and which dialog and settings changes VersionHandler
 * makes for a running version of 5.1.0. Each test first clears dialogs left from startup or
 * earlier tests, may edit the server's release data, and restores that data afterwards.
 */
package mp3tag.versionhandler;

import static mp3tag.FxTestSupport.awaitDialog;
import static mp3tag.FxTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import mp3tag.FxTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VersionHandlerTest {

    @BeforeAll
    static void startProgram() throws Exception {
        FxTestSupport.start();
    }

    @BeforeEach
    void noDialogsYet() throws Exception {
        // The pause gives dialogs still pending from earlier work time to appear, so that clearing
        // removes them before awaitDialog reads this test's dialog.
        Thread.sleep(300);
        FxTestSupport.clearDialogs();
    }

    @AfterEach
    void resetServer() throws Exception {
        FxTestSupport.resetServerData();
    }

    /**
     * Builds a VersionHandler on the FX thread with current version 5.1.0; userAction true means a
     * check the user started rather than the automatic one.
     */
    private void check(boolean userAction) throws Exception {
        FxTestSupport.onFx(() -> new VersionHandler("5.1.0", userAction));
    }

    @Test
    void versionsCompareTheirNumbersAndMissingPartsCountAsZero() {
        assertTrue(new Version("0").compareTo(new Version("5.1.0")) < 0);
        // Parts compare as numbers, so 1 < 10 puts 5.1.0 before 5.10, unlike string order.
        assertTrue(new Version("5.1.0").compareTo(new Version("5.10")) < 0);
        assertTrue(new Version("5.2.0").compareTo(new Version("5.1.9")) > 0);
        // The missing third part of 5.1 counts as 0, which makes it equal to 5.1.0.
        assertEquals(0, new Version("5.1").compareTo(new Version("5.1.0")));
    }

    @Test
    void userCheckWithoutNewerReleaseSaysSo() throws Exception {
        settings().setProperty("latestVersion", "5.1.0");
        check(true);
        String dialog = awaitDialog();
        assertTrue(dialog.startsWith("No new version"), dialog);
        assertTrue(dialog.contains("5.1.0"), dialog);
    }

    @Test
    void userCheckWithNewerReleaseOffersIt() throws Exception {
        // Adds release 5.2.0 with empty notes to the server data, which is newer than the running
        // 5.1.0.
        FxTestSupport.editServerData(data -> data.getJSONArray("releases").put(new JSONObject().put("version", "5.2.0").put("notes", new JSONArray())));
        check(true);
        assertTrue(awaitDialog().startsWith("New version available (v5.2.0)"));
    }

    @Test
    void afterAnUpdateTheChangelogShowsAndLatestVersionIsStored() throws Exception {
        // An older stored latestVersion, not the first start and an old last-check date together
        // lead the automatic check to show the changelog.
        settings().setProperty("latestVersion", "5.0.0");
        settings().setProperty("firstStart", "false");
        settings().setProperty("LastUpdateCheck", "2000-01-01");
        check(false);
        String dialog = awaitDialog();
        assertTrue(dialog.contains("yt-dlp is used when it is in the tools folder"), dialog);
        assertEquals("5.1.0", settings().getProperty("latestVersion"));
    }

    @Test
    void theAutomaticCheckRunsOnceADay() throws Exception {
        settings().setProperty("latestVersion", "5.0.0");
        // With today's date as the last check, the automatic check is skipped, so after waiting
        // two seconds latestVersion still holds 5.0.0.
        settings().setProperty("LastUpdateCheck", LocalDate.now().toString());
        check(false);
        Thread.sleep(2000);
        assertEquals("5.0.0", settings().getProperty("latestVersion"));
    }
}
