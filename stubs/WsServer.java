/*
 * Stand-in for the robot's web service, which is not here: a plain HTTP server on this machine that
 * answers the paths the program calls, from the files of one folder (agenda.json, cliente.json,
 * erobotupdate.jar), and appends every request to <folder>/requests.log.
 * Start: java -cp "target/e-robo.jar:target/lib/*" WsServer <port> <folder>
 */

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WsServer {

    public final File pasta;
    public JsonArray agenda = new JsonArray();
    public JsonObject cliente = new JsonObject();
    public HttpServer servidor;

    public WsServer(int porta, File pasta) throws IOException {
        this.pasta = pasta;
        if (new File(pasta, "agenda.json").exists()) {
            agenda = Json.parse(ler("agenda.json")).asArray();
        }
        if (new File(pasta, "cliente.json").exists()) {
            cliente = Json.parse(ler("cliente.json")).asObject();
        }
        servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/", this::tratar);
        servidor.start();
    }

    public static void main(String[] args) throws IOException {
        new WsServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    private String ler(String arquivo) throws IOException {
        return new String(Files.readAllBytes(new File(pasta, arquivo).toPath()), StandardCharsets.UTF_8);
    }

    private synchronized void anexar(String arquivo, String linha) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(pasta, arquivo), true))) {
            out.println(linha);
        }
    }

    private static String texto(JsonValue valor) {
        return valor == null ? null : valor.isString() ? valor.asString() : valor.toString();
    }

    private JsonObject entrada(String id) {
        for (JsonValue v : agenda) {
            if (texto(v.asObject().get("id")).equals(id)) {
                return v.asObject();
            }
        }
        return null;
    }

    private void tratar(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath();
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        String charset = tipo != null && tipo.contains("charset=") ? tipo.substring(tipo.indexOf("charset=") + 8) : "UTF-8";
        JsonObject campos = new JsonObject();
        String corpo = new String(readAll(ex), charset);
        for (String par : corpo.split("&")) {
            if (par.contains("=")) {
                String[] kv = par.split("=", 2);
                campos.add(URLDecoder.decode(kv[0], charset), URLDecoder.decode(kv[1], charset));
            }
        }
        String chamador = ex.getRequestHeaders().getFirst("X-Erobo-Caller");
        anexar("requests.log", ex.getRequestMethod() + " " + caminho + " " + campos + " X-Erobo-Caller=" + chamador);

        int codigo = 200;
        String resposta = "OK";
        byte[] corpoResposta = null;
        String token = cliente.getString("TOKEN", null);
        switch (caminho) {
            case "/ws/agenda3":
                resposta = campos.getString("token", "").equals(token) ? agenda.toString()
                        : "[{\"MENSAGEM\": \"Token inválido\"}]";
                break;
            case "/ws/updateinfo":
                JsonObject e = entrada(campos.getString("id", ""));
                if (e != null) {
                    String campo = campos.getString("campo", ""), valor = campos.getString("valor", "");
                    e.set(campo, "status".equals(campo) ? Json.value(Integer.parseInt(valor)) : Json.value(valor));
                }
                break;
            case "/ws/upload":
                anexar("upload-" + campos.getString("id", "") + ".json", Json.object().add("id", campos.get("id"))
                        .add("lote", campos.get("lote")).add("dados", Json.parse(campos.getString("dados", "[]"))).toString());
                break;
            case "/ws/token":
                if (campos.getString("token", "").equals(token)) {
                    resposta = cliente.toString();
                } else {
                    codigo = 403;
                    resposta = "Token desconhecido";
                }
                break;
            case "/ws/dominio2":
                boolean dele = campos.getString("id", "").equals(texto(cliente.get("CÓDIGO")))
                        && campos.getString("cnpj", "").equals(texto(cliente.get("CNPJ")));
                resposta = dele ? texto(cliente.get("DOMINIO")) : "0";
                break;
            case "/ws/status_sinc":
                int executados = 0;
                for (JsonValue v : agenda) {
                    executados += v.asObject().getInt("status", 0) == 5 ? 1 : 0;
                }
                resposta = executados + " de " + agenda.size() + " scripts executados";
                break;
            case "/ws/testeProxy":
                resposta = "Conexão com o Web Service funcionando";
                break;
            case "/update/64/erobotupdate.jar":
                File jar = new File(pasta, "erobotupdate.jar");
                if (jar.exists()) {
                    corpoResposta = Files.readAllBytes(jar.toPath());
                } else {
                    codigo = 404;
                    resposta = "Não encontrado";
                }
                break;
            default:
                break;
        }
        if (corpoResposta == null) {
            corpoResposta = resposta.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(codigo, corpoResposta.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpoResposta);
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = ex.getRequestBody().read(buf)) != -1) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
