package ru.pelririx.hantilagmachines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.stub.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

// Starts the stand-in server with the plugin in a temporary directory and feeds it console lines.
public abstract class ServerTest {
    /**
     * A fresh directory per test, so each test starts with empty data, config and database.
     */
    @TempDir
    Path dir;
    Console console;
    /**
     * Set once a "stop" line has run, so the server is never stopped twice.
     */
    private boolean stopped;

    @BeforeEach
    void startServer() {
        console = new Console(dir);
    }

    @AfterEach
    void stopServer() {
        if (!stopped) {
            console.execute("stop");
        }
    }

    // Stops the server, writes the given files into the plugin's data folder and starts it again.
    protected void restartWith(String... pathsAndContents) throws IOException {
        if (!stopped) {
            console.execute("stop");
        }
        // Arguments come as path and content pairs. An odd trailing one is ignored, and with no
        // arguments the server just restarts.
        for (int i = 0; i + 1 < pathsAndContents.length; i += 2) {
            Files.writeString(dataFolder().resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
        }
        // The same directory, so files and the database written before the restart are kept.
        console = new Console(dir);
        stopped = false;
    }

    // Runs the lines one by one and returns all they printed.
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Each line's output ends in a newline, which the expected strings in the tests rely
            // on.
            out.append(console.execute(line)).append('\n');
            stopped |= line.equals("stop");
        }
        return out.toString();
    }

    protected Path dataFolder() {
        return dir.resolve("plugins/hAntiLagMachines");
    }

    // logs.txt once it holds a line matching the check (the plugin writes it on a background thread).
    protected String logs(Predicate<String> check) throws Exception {
        // A missing file reads as empty, so the check keeps waiting.
        return await(() -> Files.exists(dataFolder().resolve("logs.txt"))
                ? Files.readString(dataFolder().resolve("logs.txt")) : "", check);
    }

    // Rows of a query on the plugin's database, columns joined by '|', once the check holds.
    protected List<String> query(String sql, Predicate<List<String>> check) throws Exception {
        return await(() -> rows(sql), check);
    }

    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("storage/LagMachinesDatabase"));
             Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= columns; i++) {
                    // A NULL column is appended as the text "null".
                    row.append(i > 1 ? "|" : "").append(result.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private interface Source<T> {
        T get() throws Exception;
    }

    /**
     * Polls up to 50 more times, 100 ms apart, about 5 seconds in all. The last value is returned
     * even if the check never held, so the test's own assertion fails on it.
     */
    private static <T> T await(Source<T> source, Predicate<T> check) throws Exception {
        T value = source.get();
        for (int i = 0; i < 50 && !check.test(value); i++) {
            Thread.sleep(100);
            value = source.get();
        }
        return value;
    }
}
