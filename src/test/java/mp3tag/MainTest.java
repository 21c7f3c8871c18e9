/*
 * Checks that one start and stop of Main on the FX thread raises startCounter from 4 to 5, stores
 * en as the language when none is set, and leaves firstStart set to false.
 */
package mp3tag;

import static mp3tag.FxTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {

    @BeforeAll
    static void startProgram() throws Exception {
        FxTestSupport.start();
    }

    @Test
    void startCountsTheStartStoresTheLanguageAndStopEndsTheFirstStart() throws Exception {
        settings().setProperty("startCounter", "4");
        // Clearing these keys makes the start and stop write them anew, rather than keeping values
        // left by other tests.
        settings().setProperty("Language", null);
        settings().setProperty("firstStart", null);

        FxTestSupport.onFx(() -> {
            Main main = new Main();
            main.start(new Stage());
            main.stop();
            return null;
        });

        assertEquals("5", settings().getProperty("startCounter"));
        assertEquals("en", settings().getProperty("Language"));
        assertEquals("false", settings().getProperty("firstStart"));
    }
}
