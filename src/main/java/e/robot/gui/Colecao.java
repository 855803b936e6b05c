/*
 * Reads the state of the local Windows service through "SC QUERY", turns it into a Portuguese
 * label and a numeric code, and sends these and other client data to the WS as form POSTs.
 * getServiceStatus parses the output of getResultFor, and getServiceStatusCode maps the label to a
 * code. The two status senders post that code and retry without limit until the server accepts.
 * executaProcEscCalendarioErobo posts backup and version data with a bounded number of attempts,
 * and atualizaTipoDominioWeb gets the domain type through getDominioWeb and tipoDominio and stores
 * it in Config. Every endpoint uses WSConf.DEBUG_IP when Config.debug is set and WSConf.WS_IP
 * otherwise.
 */
package e.robot.gui;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Log;
import e.robot.WSConf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpkj.Util;
import jpkj.UtilFile;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

public class Colecao {

    /**
     * Only standard output is inspected, and it is matched against both the English SC keywords
     * and the Portuguese ones. A null result from a failed launch, or output that matches none of
     * the keywords, yields "Erro no Processo", which getServiceStatusCode maps to "5".
     */
    public String getServiceStatus() {
        String[] result = getResultFor("SC QUERY \"" + Constantes.NOME_DO_SERVICO + "\"");
        if (result != null) {
            if (result[0].contains("RUNNING") || result[0].contains("Em execução")) {
                return "Em execução";
            } else if (result[0].contains("STOPPING") || result[0].contains("STOP_PENDING") || result[0].contains("Parando")) {
                return "Parando";
            } else if (result[0].contains("STOPPED") || result[0].contains("Parado")) {
                return "Parado";
            } else if (result[0].contains("START_PENDING") || result[0].contains("Iniciando")) {
                return "Iniciando";
            }
        }
        return "Erro no Processo";
    }

    /**
     * Reads standard output to the end of the stream, then standard error, decoding each 1024-byte
     * chunk with the platform charset, and returns {stdout, stderr}. The exit code is never
     * consulted. An IOException is printed and turned into null.
     */
    private String[] getResultFor(String command) {

        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedInputStream in = new BufferedInputStream(p.getInputStream());
            BufferedInputStream err = new BufferedInputStream(p.getErrorStream());
            StringBuffer inS = new StringBuffer();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) != -1) {
                inS.append(new String(b, 0, n));
            }
            StringBuffer errS = new StringBuffer();
            b = new byte[1024];
            while ((n = err.read(b)) != -1) {
                errS.append(new String(b, 0, n));
            }
            in.close();
            err.close();
            return new String[]{inS.toString(), errS.toString()};

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The label is converted before the loop, so an unknown label is posted as "0". The loop
     * retries on any exception, sleeping TEMPO_TENTATIVA_HARDWARE between attempts. It ends only
     * on success, or when an interrupt during the sleep throws InterruptedException out of the
     * method.
     */
    public void salvaStatusServicoWS(String status) throws InterruptedException {
        String codigo = Config.get("CÓDIGO");
        String status_servico_erobo = getServiceStatusCode(status);

        Boolean tentar = true;
        while (tentar) {
            try {
                String url = "";
                if (Config.debug) {
                    url = "http://" + WSConf.DEBUG_IP + "/ws/statusservico";
                } else {
                    url = "http://" + WSConf.WS_IP + "/ws/statusservico";
                }

                // The response body is read and discarded; only success or failure matters.
                Request.Post(url)
                        .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                                .add("id", codigo).add("status_servico_erobo", status_servico_erobo).build())
                        .execute().returnContent().toString();
                tentar = false;
            } catch (Exception e) {
                tentar = true;
                Log.insert(22, "Erro ao tentar gravar os dados do status de serviço no Web Service. " + Util.exeptionToString(e));
                Thread.sleep(Constantes.TEMPO_TENTATIVA_HARDWARE);
            }
        }
    }

    /**
     * Set while salvaStatusServicoLogWS runs, so a call that arrives in that time returns at once
     * without posting. volatile makes each change visible to other threads.
     */
    private volatile boolean executandoStatusServico = false;

    public void salvaStatusServicoLogWS(String gatilho) throws InterruptedException {
        if (executandoStatusServico) return;
        executandoStatusServico = true;
        try {
            String codigo = Config.get("CÓDIGO");
            // Timestamp and status are taken once before the loop, so every retry sends the moment
            // and state at which the method was called, not those of the retry.
            String strAgora = getCurrentTimeStamp();
            String status = getServiceStatus();
            String status_servico_erobo = getServiceStatusCode(status);

            boolean tentar = true;
            while (tentar) {
                try {
                    String url = Config.debug
                            ? "http://" + WSConf.DEBUG_IP + "/ws/statusservicolog"
                            : "http://" + WSConf.WS_IP + "/ws/statusservicolog";
                    Request.Post(url)
                            .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                                    .add("id", codigo).add("data_hora", strAgora).add("id_status", status_servico_erobo)
                                    .add("status_descricao", status).add("gatilho", gatilho).build())
                            .execute().returnContent().toString();
                    tentar = false;
                } catch (IOException e) {
                    tentar = true;
                    Log.insert(22, "Erro ao tentar gravar os dados do status de serviço no Web Service. " + Util.exeptionToString(e));
                    Thread.sleep(Constantes.TEMPO_TENTATIVA_HARDWARE);
                }
            }
        } finally {
            // Clearing the guard in finally keeps an exception or interrupt from blocking every
            // later call.
            executandoStatusServico = false;
        }
    }

    /**
     * Builds a new formatter on each call, so callers never share formatter state. The output is
     * in local time on a 24-hour clock and includes seconds.
     */
    public static String getCurrentTimeStamp() {
        SimpleDateFormat nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String nowDateStr = nowDate.format(now);
        return nowDateStr;
    }

    /**
     * Exact, case-sensitive match against the labels from getServiceStatus. "Parado" gives "4",
     * any other text gives "0", and a null status throws NullPointerException.
     */
    public String getServiceStatusCode(String status) {
        String status_servico_erobo = "";
        if (status.equals("Iniciando")) {
            status_servico_erobo = "1";
        } else if (status.equals("Em execução")) {
            status_servico_erobo = "2";
        } else if (status.equals("Parando")) {
            status_servico_erobo = "3";
        } else if (status.equals("Parado")) {
            status_servico_erobo = "4";
        } else if (status.equals("Erro no Processo")) {
            status_servico_erobo = "5";
        } else {
            status_servico_erobo = "0";
        }
        return status_servico_erobo;
    }

    /**
     * Makes at most Constantes.MAXTENTATIVAS attempts and stops at the first success. Each failure
     * is logged and followed by a pause of TEMPO_TENTATIVA_GERAR_CALENDARIO, even after the last
     * attempt. Running out of attempts ends the method without an error, while an interrupt during
     * a pause is logged and rethrown.
     */
    public void executaProcEscCalendarioErobo() throws InterruptedException {

        String codigo = Config.get("CÓDIGO");
        String data_ultimo_backup_sincronizado = Config.get("DATA ÚLTIMO BACKUP SINCRONIZADO");
        // The version text is read from version.txt and sent as it is.
        String version = UtilFile.load("version.txt");
        String cnpj = Config.get("CNPJ");

        int maxTentativas = Constantes.MAXTENTATIVAS;
        int tentativas = 0;
        while (tentativas < maxTentativas) {
            tentativas++;
            try {

                String url = "";
                if (Config.debug) {
                    url = "http://" + WSConf.DEBUG_IP + "/ws/escCalendario2";
                } else {
                    url = "http://" + WSConf.WS_IP + "/ws/escCalendario2";
                }

                Request.Post(url)
                        .bodyForm(Form.form()
                                .add("usuario", WSConf.WS_USER)
                                .add("senha", WSConf.WS_PWD)
                                .add("id_cliente", codigo)
                                .add("cnpj", cnpj)
                                .add("data_ultimo_backup_sincronizado", data_ultimo_backup_sincronizado)
                                .add("versao", version)
                                .build())
                        .execute().returnContent().toString();
                break;
            } catch (Exception e) {
                Log.insert(22, "Erro ao tentar gravar os dados do status de serviço no Web Service. " + Util.exeptionToString(e));
                try {
                    Thread.sleep(Constantes.TEMPO_TENTATIVA_GERAR_CALENDARIO);
                } catch (InterruptedException ex) {
                    Log.insert(22, "Erro ao pausar a thread. " + Util.exeptionToString(ex));
                    throw ex;
                }
            }
        }

    }

    /**
     * Always returns a string: "Local", "Web" or "Não Informado" on success. On any failure it
     * returns the fixed error message below, which a caller can tell apart only by its text.
     */
    public String getDominioWeb(String codigoString, String cnpjString) {

        String retorno = "";
        try {

            String url = "";
            if (Config.debug) {
                url = "http://" + WSConf.DEBUG_IP + "/ws/dominio2";
            } else {
                url = "http://" + WSConf.WS_IP + "/ws/dominio2";
            }

            retorno = Request.Post(url)
                    .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                            .add("id", codigoString).add("cnpj", cnpjString).build())
                    .execute().returnContent().toString();
            // The raw body is compared exactly, so trailing whitespace or a newline in the reply
            // gives "Não Informado".
            retorno = tipoDominio(retorno);

            return retorno;

        } catch (Exception e) {
            Log.insert(13, "Não foi possivel consultar se usa Domínio Web \n" + Util.exeptionToString(e));
            return "Não foi possivel consultar se usa Domínio Web";
        }
    }

    /**
     * Equality with the two Constantes values is exact and case-sensitive; anything else,
     * including an empty string, maps to "Não Informado".
     */
    public String tipoDominio(String dominioDb) {

        String tipoDominio = "";

        if (dominioDb.equals(Constantes.USA_DOMINIO_LOCAL)) {
            tipoDominio = "Local";
        } else if (dominioDb.equals(Constantes.USA_DOMINIO_WEB)) {
            tipoDominio = "Web";
        } else {
            tipoDominio = "Não Informado";
        }

        return tipoDominio;

    }

    /**
     * Overwrites "DOMINIO WEB" with whatever getDominioWeb returned, including its error message
     * when the request failed.
     */
    public void atualizaTipoDominioWeb() {
        String codigoString = Config.get("CÓDIGO");
        String cnpjString = Config.get("CNPJ");
        String temDominioWeb = getDominioWeb(codigoString, cnpjString);
        Config.set("DOMINIO WEB", temDominioWeb);
    }
}
