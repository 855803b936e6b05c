/*
 * Reads the web-service host and credentials from JVM system properties once, when the class
 * loads. The fields stay writable, and Base replaces WS_IP at run time.
 */
package e.robot;

/**
 * Endereços ("host:porta") e credenciais do Web Service, lidos das propriedades de sistema de
 * mesmo nome.
 */
public class WSConf {

    public static String WS_IP = System.getProperty("WS_IP", "localhost:8080");
    public static String DEBUG_IP = System.getProperty("DEBUG_IP", "localhost:8080");
    public static String WS_USER = System.getProperty("WS_USER", "");
    public static String WS_PWD = System.getProperty("WS_PWD", "");
}
