/*
 * Checks that PostUserAnalyzer.sendUserData posts a usage report to /user/analyze once the program
 * is started through FxTestSupport. It also checks that the report's fields match the running
 * version, the language and the current settings.
 */
package mp3tag.userAnalyzer;

import static mp3tag.FxTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import mp3tag.FxTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PostUserAnalyzerTest {

    @BeforeAll
    static void startProgram() throws Exception {
        FxTestSupport.start();
    }

    @Test
    void theUsageReportArrivesWithItsFields() throws Exception {
        settings().setProperty("sendErrorData", "true");
        // This post count is passed to awaitPost as the point from which this test's report is
        // awaited.
        int postsBefore = FxTestSupport.posts().size();

        PostUserAnalyzer.sendUserData();

        JSONObject report = FxTestSupport.awaitPost("/user/analyze", postsBefore);
        assertNotNull(report);
        assertEquals("5.1.0", report.getString("version"));
        assertEquals("en", report.getString("language"));
        assertEquals(settings().getProperty("startCounter"), report.getString("count"));
        assertEquals("true", report.getString("errorReportStatus"));
        assertEquals(0, report.getInt("user_id"));
        // These values depend on the machine, so only their presence is asserted; optString
        // returns null for a missing key, and the field name serves as the failure message.
        for (String field : new String[]{"user", "os", "res", "jdkBit", "osBit"}) {
            assertNotNull(report.optString(field, null), field);
        }
    }
}
