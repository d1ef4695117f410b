/*
 * Tests SetupHelper end to end. Each test builds a fresh install folder with a SQLite database
 * seeded from stubs/datos.sql and a two-line setup_cfg.tmp (user, then password). It then runs
 * SetupHelper in a separate JVM on that folder and reads the USUARIOS table back. install must
 * come before run, and rows can be taken before and after run to compare the table.
 */
package setup_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupHelperTest {

    /**
     * Each test gets its own root folder, which JUnit deletes afterwards, so installs never share
     * a database.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An install folder whose BD/datos.db is made from stubs/datos.sql, with the given setup_cfg.tmp. */
    private Path install(String config) throws Exception {
        Path dir = tmp.newFolder().toPath();
        Files.createDirectory(dir.resolve("BD"));
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("BD/datos.db"));
             Statement st = conn.createStatement()) {
            // The script is split on every semicolon, so no statement may hold a literal
            // semicolon; blank fragments, such as the text after the last one, are skipped.
            for (String sql : Files.readString(Path.of("stubs/datos.sql")).split(";")) {
                if (!sql.isBlank()) st.executeUpdate(sql);
            }
        }
        Files.writeString(dir.resolve("setup_cfg.tmp"), config);
        return dir;
    }

    private int run(Path dir) throws Exception {
        // Uses the java binary and classpath of the running tests, so the helper's exit code comes
        // from its own process; merged output is discarded.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "setup_helper.SetupHelper", dir.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectErrorStream(true).start().waitFor();
    }

    private List<List<String>> rows(Path dir) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("BD/datos.db"));
             ResultSet rs = conn.createStatement().executeQuery(
                     "SELECT USUARIO, CONTRASENIA2, CONTRASENIA, ADMINISTRADOR FROM USUARIOS ORDER BY ROWID")) {
            while (rs.next()) {
                rows.add(List.of(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
            }
        }
        return rows;
    }

    @Test
    public void storesUserSaltAndHashInEveryAdministratorRow() throws Exception {
        // The password line has surrounding spaces, but the expected hash below uses "s3creta!",
        // so the helper must trim it.
        Path dir = install("jefe\n  s3creta!  \n");
        assertEquals(0, run(dir));
        assertFalse(Files.exists(dir.resolve("setup_cfg.tmp")));

        List<List<String>> rows = rows(dir);
        // The first two seeded rows are expected to be rewritten, while the third stays exactly as
        // seeded.
        for (List<String> row : rows.subList(0, 2)) {
            assertEquals("jefe", row.get(0));
            byte[] salt = Base64.getDecoder().decode(row.get(1));
            assertEquals(16, salt.length);
            // Recomputes PBKDF2-HMAC-SHA256 with 10000 iterations and a 256-bit key over the
            // stored salt; matching Base64 checks the salt and hash columns together.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec("s3creta!".toCharArray(), salt, 10000, 256)).getEncoded();
            assertEquals(Base64.getEncoder().encodeToString(hash), row.get(2));
        }
        assertEquals(List.of("cajero", "y", "x", "0"), rows.get(2));
        // The log must exist, since readString throws otherwise, and must not echo the password.
        assertFalse(Files.readString(dir.resolve("setup_helper.log")).contains("s3creta"));
    }

    @Test
    public void blankPasswordDeletesConfigAndLeavesDatabase() throws Exception {
        // A whitespace-only password counts as blank: the config is still deleted, but no row
        // changes.
        Path dir = install("jefe\n   \n");
        List<List<String>> before = rows(dir);
        assertEquals(0, run(dir));
        assertFalse(Files.exists(dir.resolve("setup_cfg.tmp")));
        assertEquals(before, rows(dir));
    }

    @Test
    public void missingDatabaseExitsWithOne() throws Exception {
        Path dir = install("jefe\nclave\n");
        // With the database gone, the helper must exit with 1 and must not create a new empty file
        // in its place.
        Files.delete(dir.resolve("BD/datos.db"));
        assertEquals(1, run(dir));
        assertFalse(Files.exists(dir.resolve("BD/datos.db")));
    }
}
