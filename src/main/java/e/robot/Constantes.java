/*
 * Shared numeric and text constants: retry counts and intervals, timer periods, the service name,
 * domain-mode codes and script-status codes. The fields are public static but not final, so any
 * code can reassign them at runtime.
 */
package e.robot;

public class Constantes {

    public static int MAXTENTATIVAS = 10;
    public static int TEMPOPROXIMATENTATIVA = 60000;
    public static int TEMPOPROXIMATENTATIVASYBASE = 30000;
    public static int TEMPO_TENTATIVA_HARDWARE = 600000;
    public static int TEMPO_TENTATIVA_GERAR_CALENDARIO = 60000;
    public static int DIAS_LOG_SQLITE = 7;
    public static int TEMPO_LIMPEZA_LOG_SQLITE = 60;
    public static int RODA_GARBAGE_COLECTOR = 1000;

    public static int TEMPO_ESPERA_RESPOSTA_WS = 10000;
    public static int TEMPO_ESPERA_RESPOSTA_SOCKET_WS = 300000;
    public static int TEMPO_ATUALIZA_BD_DOMINIO_WEB = 300000;
    public static int TEMPO_ATUALIZACAO_STATUS_GUI = 250;
    public static int TEMPO_ATUALIZACAO_SOBRE_GUI = 300000;
    public static int TEMPO_ATUALIZACAO_STATUS_WS = 300000;

    public static String NOME_DO_SERVICO = "EROBO";
    /**
     * The domain modes are the strings "1" and "2", so compare them with equals.
     */
    public static String USA_DOMINIO_LOCAL = "1";
    public static String USA_DOMINIO_WEB = "2";

    public static int TEMPO_ATUALIZACAO_METADADOS = 600000;
    public static int TEMPO_ATUALIZACAO_PROCESSO = 600000;
    public static int TEMPO_ATUALIZACAO_PROCESSO_STATUS = 300000;
    public static int TEMPO_APAGAR_ARQUIVOS_LOG = 43200000;

    /**
     * Script states are compared by value; ERobot's parar command stores SCRIPT_EXECUTADO as the
     * service status.
     */
    public static int SCRIPT_PROGRAMADO = 0;
    public static int SCRIPT_EM_EXECUCAO = 1;
    public static int SCRIPT_EXECUTADO = 2;

    /**
     * UPLOAD_CONCLUIDO and IMPORTACAO_FINALIZADA share the value 5, so a status check cannot tell
     * them apart.
     */
    public static int UPLOAD_CONCLUIDO = 5;
    public static int IMPORTACAO_INICIADA = 4;
    public static int IMPORTACAO_FINALIZADA = 5;
    public static int DELETE_FINALIZADO = 6;

    public static int SCRIPT_NAO_EXECUTADO = 8;
    public static int SCRIP_COM_ERRO = 9;

}
