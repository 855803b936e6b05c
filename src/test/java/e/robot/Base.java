/*
 * Prepares the shared test environment once, in a static block that runs when the first subclass
 * loads. The block deletes the local database and log files, empties the ws folder, writes
 * version.txt and opens the database. It then starts a WsServer on a free port, points
 * WSConf.WS_IP at it, and starts a daemon thread that disposes any visible JDialog every 100 ms so
 * message boxes don't block tests. The helpers let tests set CONFIG keys, replace the server's
 * JSON, read its request log, poll for conditions and launch ERobot in a separate JVM.
 */
package e.robot;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;

import jpkj.List;
import jpkj.UtilFile;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Set-up shared by the tests: a fresh local database in the working directory, the web-service
 * stand-in on a free port with WSConf.WS_IP pointing at it, and a thread that closes message boxes.
 */
public abstract class Base {

    public static final File WS = new File("ws");
    /**
     * Held as an Object and reached by reflection, because WsServer is loaded by name.
     */
    private static final Object ws;

    static {
        try {
            for (String arquivo : new String[]{"banco.sqlite", "e-robo_dw.ini", "e-robo_dw.log"}) {
                new File(arquivo).delete();
            }
            WS.mkdirs();
            // Only direct entries are deleted, so a subfolder that isn't empty stays.
            for (File arquivo : WS.listFiles()) {
                arquivo.delete();
            }
            Files.write(new File("version.txt").toPath(), "1.0".getBytes());
            Dbs.initValid(false);
            // Port 0 lets the operating system choose a free port, and the actual port is then
            // read from the private servidor field.
            ws = Class.forName("WsServer").getConstructor(int.class, File.class).newInstance(0, WS);
            WSConf.WS_IP = "localhost:" + ((HttpServer) campo(ws, "servidor")).getAddress().getPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Thread fechaDialogos = new Thread(() -> {
            // On a headless JVM the loop is skipped and the thread ends at once.
            while (!GraphicsEnvironment.isHeadless()) {
                for (Window janela : Window.getWindows()) {
                    if (janela instanceof JDialog && janela.isShowing()) {
                        janela.dispose();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        fechaDialogos.setDaemon(true);
        fechaDialogos.start();
    }

    @SuppressWarnings("unchecked")
    public static <T> T campo(Object objeto, String nome) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = objeto.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(objeto);
    }

    /** Sets a CONFIG key, creating it first. */
    public static void definir(String chave, String valor) {
        Config.get(chave);
        Config.set(chave, valor);
    }

    /** Replaces the stand-in's "agenda" or "cliente". */
    public static void servir(String nome, String json) throws Exception {
        ws.getClass().getField(nome).set(ws, Json.parse(json));
    }

    public static JsonObject entrada(int id) throws Exception {
        for (Object v : (JsonArray) ws.getClass().getField("agenda").get(ws)) {
            if (((JsonObject) v).getInt("id", 0) == id) {
                return (JsonObject) v;
            }
        }
        return null;
    }

    /** The form fields of each request the stand-in got on that path, with its X-Erobo-Caller. */
    public static java.util.List<JsonObject> pedidos(String caminho) {
        java.util.List<JsonObject> lista = new ArrayList<>();
        // Each log line is split into three space-separated parts. The path is the second part,
        // and the third is the form JSON followed by " X-Erobo-Caller=" and the caller. Lines with
        // another path or shape are skipped. 16 is the length of that marker, so the caller text
        // starts right after the "=".
        for (String linha : UtilFile.load(new File(WS, "requests.log").getPath()).split("\n")) {
            String[] partes = linha.split(" ", 3);
            if (partes.length == 3 && partes[1].equals(caminho)) {
                int fim = partes[2].lastIndexOf(" X-Erobo-Caller=");
                lista.add(Json.parse(partes[2].substring(0, fim)).asObject()
                        .add("X-Erobo-Caller", partes[2].substring(fim + 16)));
            }
        }
        return lista;
    }

    public static JsonObject ultimo(String caminho) {
        java.util.List<JsonObject> lista = pedidos(caminho);
        // Throws when no request on that path was logged.
        return lista.get(lista.size() - 1);
    }

    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // 300 tries 100 ms apart give the 30 s limit named in the failure message.
        for (int i = 0; i < 300; i++) {
            if (condicao.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("a condição não foi atingida em 30 s");
    }

    public static void daemon(Thread engine) {
        engine.setDaemon(true);
        engine.start();
    }

    public static int portaFechada() throws Exception {
        // Opens and closes a socket on a system-chosen port, returning a port with nothing
        // listening on it. erobot passes it as WS_IP, so the child process reaches no server.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @SafeVarargs
    public static <T> List<T> lista(T... itens) {
        List<T> lista = new List<>();
        lista.addAll(Arrays.asList(itens));
        return lista;
    }

    /** Starts ERobot with these arguments in its own process, working in that folder. */
    public static Process erobot(File pasta, String... args) throws Exception {
        // The child process reuses this JVM's classpath and writes stdout and stderr together into
        // saida.log inside pasta.
        java.util.List<String> comando = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                "-DWS_IP=localhost:" + portaFechada(), "e.robot.ERobot"));
        comando.addAll(Arrays.asList(args));
        return new ProcessBuilder(comando).directory(pasta).redirectErrorStream(true)
                .redirectOutput(new File(pasta, "saida.log")).start();
    }
}
