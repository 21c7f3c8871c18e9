/*
 * Shared JUnit setup that runs once per JVM. It starts a Python HTTP server on a free local port
 * and points the program's proxy settings at it. It then links the tools from the STUBS folder
 * into the program's tools folder, starts the JavaFX toolkit and opens the main window. Afterwards
 * a daemon thread queues answerDialogs on the FX thread every 100 ms; that method records each
 * showing dialog's text and presses its cancel button, or else its first button. The server reads
 * dataFile, which editServerData and resetServerData change, and logs posts as JSON lines in
 * postsFile, which posts and awaitPost read.
 */
package mp3tag;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;

import org.json.JSONObject;

/**
 * Starts, once for all tests, the server stand-in, the tools folder with the downloader stand-ins,
 * the FX toolkit and the main window; answers every dialog that shows (Cancel where it has one, else
 * its first button) and keeps what it said.
 */
public final class FxTestSupport {
    /**
     * Taken from the stubs.dir system property, or else the stubs folder under the working
     * directory. It is made absolute so the symbolic links created in start resolve from any
     * folder.
     */
    public static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath();
    /**
     * Written on the FX thread and drained by test threads, hence a copy-on-write list. Entries
     * read title|header|content, followed by |items for a dialog whose content is a ListView.
     */
    private static final List<String> shownDialogs = new CopyOnWriteArrayList<>();
    /**
     * While false, dialogs are left open for the test to work in
     */
    public static volatile boolean answering = true;
    private static Path dataFile;
    private static Path postsFile;
    private static boolean started;

    private FxTestSupport() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // A fresh temporary copy of data.json is made for each run, so editing the server data
        // never touches the file under STUBS.
        Path temp = Files.createTempDirectory("stand-in");
        dataFile = temp.resolve("data.json");
        postsFile = temp.resolve("posts.jsonl");
        Files.copy(STUBS.resolve("server/data.json"), dataFile);
        int port;
        // Binding port 0 lets the system pick a free port. The socket is then closed so the server
        // process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Standard error is merged into standard output, so one reader sees both the startup line
        // and any later messages.
        Process server = new ProcessBuilder("python3", STUBS.resolve("server/server.py").toString(), "--port", String.valueOf(port),
                "--data", dataFile.toString(), "--posts", postsFile.toString()).redirectErrorStream(true).start();
        // The shutdown hook ends the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its first line. A line containing listening means it is
        // ready; anything else, or the end of the stream, stops the setup.
        String line = output.readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("The server stand-in did not start: " + line);
        }
        // Keeps reading the server's output after startup so its pipe never fills and blocks the
        // server. As a daemon thread, it does not keep the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        // Routes the program's HTTPS requests through localhost on the chosen port, with empty
        // user and password. ProxyHandlerTest shows that the fifth and sixth values are the HTTPS
        // host and port.
        ProxyHandler.setProxySetting(new ProxySettings("", "", "", "", "localhost", String.valueOf(port)));

        // The program looks for its tools in mp3TagsForTracks_dl under the working directory. Each
        // tool is first deleted, because createSymbolicLink fails on an existing path, and is then
        // linked to its copy under STUBS.
        Path tools = Files.createDirectories(Paths.get("mp3TagsForTracks_dl"));
        for (String tool : List.of("yt-dlp.exe", "ffmpeg.exe", "ffprobe.exe")) {
            Files.deleteIfExists(tools.resolve(tool));
            Files.createSymbolicLink(tools.resolve(tool), STUBS.resolve(tool));
        }

        CompletableFuture<Void> toolkit = new CompletableFuture<>();
        // Platform.startup may be called only once per JVM. Its callback runs on the FX thread
        // once the toolkit is up, and the wait gives up after 30 seconds.
        Platform.startup(() -> toolkit.complete(null));
        toolkit.get(30, TimeUnit.SECONDS);
        // Without this, closing the last window would shut the FX toolkit down, and it cannot be
        // started a second time in the same JVM.
        Platform.setImplicitExit(false);
        // The start's automatic version check would race with the tests' own checks
        settings().setProperty("LastUpdateCheck", LocalDate.now().toString());
        // Main.start must run on the FX thread. Going through onFx also rethrows here any
        // exception it raises.
        onFx(() -> {
            new Main().start(new Stage());
            return null;
        });
        // The thread polls rather than waiting for events. A dialog opened with showAndWait runs a
        // nested event loop that still executes runLater tasks, so the dialog gets answered while
        // its opener waits.
        Thread answerer = new Thread(() -> {
            while (true) {
                Platform.runLater(FxTestSupport::answerDialogs);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        answerer.setDaemon(true);
        answerer.start();
    }

    /**
     * Runs the callable on the FX thread and blocks the caller for at most 60 seconds. An
     * exception in the callable comes back wrapped in ExecutionException, and a timeout as
     * TimeoutException. Calling this from the FX thread itself would wait on its own queue until
     * the timeout.
     */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * @return title, header, content and list items of the next dialog that shows
     */
    public static String awaitDialog() throws InterruptedException {
        // Waits up to 150 × 100 ms, that is 15 seconds, for the answerer to record a dialog.
        for (int i = 0; i < 150 && shownDialogs.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Dialogs are returned oldest first. When none appears in time, the text no dialog is
        // returned instead of null, so a contains check fails rather than throwing.
        return shownDialogs.isEmpty() ? "no dialog" : shownDialogs.remove(0);
    }

    public static void clearDialogs() {
        shownDialogs.clear();
    }

    /**
     * Changes the stand-in's data file, which it reads on each request
     */
    public static void editServerData(Consumer<JSONObject> edit) throws Exception {
        // The whole file is read, edited and written back. The server sees the change on its next
        // request, and resetServerData copies the original over it again.
        JSONObject data = new JSONObject(Files.readString(dataFile));
        edit.accept(data);
        Files.writeString(dataFile, data.toString());
    }

    public static void resetServerData() throws Exception {
        Files.copy(STUBS.resolve("server/data.json"), dataFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the body of the newest post to the path that arrives at the stand-in within 15 seconds
     * after the given count of posts, or null
     */
    public static JSONObject awaitPost(String path, int postsBefore) throws Exception {
        // Polls 150 times at 100 ms intervals. Each pass rereads all posts and scans from the
        // newest one down to index postsBefore, so posts made before the test are never matched.
        // For example, with postsBefore 3 and five posts, only indexes 4 and 3 are checked, newest
        // first.
        for (int i = 0; i < 150; i++) {
            List<JSONObject> posts = posts();
            for (int j = posts.size() - 1; j >= postsBefore; j--) {
                // The logged path only has to end with the given text, so anything the server puts
                // before it is ignored.
                if (posts.get(j).getString("path").endsWith(path)) {
                    return posts.get(j).getJSONObject("body");
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static List<JSONObject> posts() throws Exception {
        List<JSONObject> posts = new ArrayList<>();
        // Before the first post the file may not exist yet, which counts as no posts. Each line is
        // one JSON object carrying path and body.
        if (Files.exists(postsFile)) {
            Files.readAllLines(postsFile).forEach(line -> posts.add(new JSONObject(line)));
        }
        return posts;
    }

    public static PropertyFileHandler settings() {
        return PropertyFileHandler.getInstance();
    }

    /**
     * @return the pane of the dialog that shows within 10 seconds, or null
     */
    public static DialogPane awaitDialogPane() throws Exception {
        // Searches the showing windows on the FX thread every 100 ms, up to 100 times. Tests set
        // answering to false first; otherwise the answerer would close the dialog before it is
        // found.
        for (int i = 0; i < 100; i++) {
            DialogPane pane = onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void answerDialogs() {
        // Iterates over a copy, because firing a button closes its window and so changes
        // Window.getWindows during the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (answering && window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                DialogPane pane = (DialogPane) window.getScene().getRoot();
                // String concatenation turns a missing header or content into the text null.
                String text = ((Stage) window).getTitle() + "|" + pane.getHeaderText() + "|" + pane.getContentText();
                if (pane.getContent() instanceof ListView) {
                    text += "|" + ((ListView<?>) pane.getContent()).getItems();
                }
                shownDialogs.add(text);
                // A CANCEL_CLOSE button is preferred so that nothing gets confirmed. Without one,
                // the dialog's first button type is pressed.
                ButtonType answer = pane.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE)
                        .findFirst().orElse(pane.getButtonTypes().get(0));
                ((Button) pane.lookupButton(answer)).fire();
            }
        }
    }
}
