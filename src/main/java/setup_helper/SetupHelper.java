/*
 * Reads a username and password from a temporary config file in the given install directory,
 * deletes that file, and writes the username plus a PBKDF2-HMAC-SHA256 hash and random salt into
 * the administrator rows of a SQLite database under BD. Progress goes to the console and to a log
 * file through log(), which still works when the log file could not be opened. Every path ends in
 * System.exit: 0 for a missing config file, empty credentials or success, and 1 for a missing
 * database or any thrown error.
 */
package setup_helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SetupHelper {

    /**
     * The iteration count and key length (in bits, so 256 gives a 32-byte hash) feed PBEKeySpec
     * directly; changing either changes the hash produced for the same password and salt.
     */
    private static final int    ITERATIONS = 10000;
    private static final int    KEY_LENGTH = 256;
    private static final String ALGORITHM  = "PBKDF2WithHmacSHA256";

    private static PrintWriter log;

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Uso: SetupHelper <ruta_instalacion>");
            System.exit(1);
        }

        String appPath    = args[0];
        String logPath    = appPath + File.separator + "setup_helper.log";
        String configPath = appPath + File.separator + "setup_cfg.tmp";
        String dbPath     = appPath + File.separator + "BD" + File.separator + "datos.db";

        // Inicializar log
        try {
            // false overwrites the previous run's log. If opening fails, log stays null and
            // messages only reach the console.
            log = new PrintWriter(new FileWriter(logPath, false));
        } catch (IOException e) {
            System.err.println("No se pudo crear log: " + e.getMessage());
        }

        log("=== SetupHelper iniciado ===");
        log("appPath: " + appPath);
        log("configPath: " + configPath);
        log("dbPath: " + dbPath);

        // 1. Leer setup_cfg.tmp
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            log("setup_cfg.tmp no encontrado, saliendo.");
            closeLog();
            // Exit code 0 here treats a missing config file as nothing to do rather than as an
            // error.
            System.exit(0);
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            // Line one is the username and line two the password; any later lines are ignored. A
            // one-line file leaves contrasena null, which the check below rejects.
            String usuario    = reader.readLine();
            String contrasena = reader.readLine();
            reader.close();
            // Deletion happens right after reading and before validation, so the file leaves disk
            // even when its credentials turn out empty.
            configFile.delete();
            log("setup_cfg.tmp leido y eliminado.");

            if (usuario == null || usuario.trim().isEmpty() ||
                contrasena == null || contrasena.trim().isEmpty()) {
                log("ERROR: usuario o contraseña vacios.");
                closeLog();
                System.exit(0);
            }

            usuario    = usuario.trim();
            contrasena = contrasena.trim();
            log("Usuario: " + usuario + " (contraseña: " + contrasena.length() + " chars)");

            // 2. Generar salt y hash PBKDF2
            SecureRandom sr = new SecureRandom();
            // Sixteen random bytes encode to 24 Base64 characters.
            byte[] salt = new byte[16];
            sr.nextBytes(salt);
            String saltBase64 = Base64.getEncoder().encodeToString(salt);

            char[] password = contrasena.toCharArray();
            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
            byte[] hash = skf.generateSecret(spec).getEncoded();
            String hashBase64 = Base64.getEncoder().encodeToString(hash);

            log("Salt y hash generados OK.");

            // 3. Verificar BD existe
            if (!new File(dbPath).exists()) {
                log("ERROR: BD no encontrada en: " + dbPath);
                closeLog();
                System.exit(1);
            }
            log("BD encontrada.");

            // 4. Cargar driver SQLite
            Class.forName("org.sqlite.JDBC");
            log("Driver SQLite cargado OK.");

            // 5. Actualizar BD
            String url = "jdbc:sqlite:" + dbPath;
            // The salt goes to CONTRASENIA2 and the hash to CONTRASENIA. Every row with
            // ADMINISTRADOR = 1 gets the same values, and zero matching rows is still logged as
            // success.
            String sql = "UPDATE USUARIOS SET USUARIO = ?, CONTRASENIA2 = ?, CONTRASENIA = ? WHERE ADMINISTRADOR = 1";

            try (Connection conn = DriverManager.getConnection(url);
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, usuario);
                pstmt.setString(2, saltBase64);
                pstmt.setString(3, hashBase64);
                int rows = pstmt.executeUpdate();
                log("UPDATE ejecutado: " + rows + " fila(s) afectadas.");
            }

            log("=== SetupHelper completado exitosamente ===");
            closeLog();
            System.exit(0);
        } catch (Throwable e) {
            log("EXCEPCION: " + e.getClass().getName() + ": " + e.getMessage());
            if (log != null) {
                e.printStackTrace(log);
            }
            // No dejar las credenciales en disco si algo falla
            if (configFile.exists()) {
                configFile.delete();
            }
            closeLog();
            System.exit(1);
        }
    }

    private static void log(String msg) {
        System.out.println(msg);
        if (log != null) {
            log.println(msg);
            // Flushing after each message keeps the file complete even when System.exit follows
            // immediately.
            log.flush();
        }
    }

    private static void closeLog() {
        if (log != null) log.close();
    }
}
