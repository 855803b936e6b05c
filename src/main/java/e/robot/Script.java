/*
 * Holds one scheduled script's fields and mirrors each change to the web service. Every setter
 * stores the value locally and then posts the field name and its new text to the updateinfo
 * endpoint, keyed by id. A failed update is only logged, while upload pushes JSON batches and lets
 * an IOException reach the caller. Both calls pick the host from Config.debug and WSConf and send
 * the WSConf credentials in each form.
 */
package e.robot;

import java.io.IOException;

import jpkj.List;
import jpkj.Util;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.joda.time.DateTime;

/**
 * Um script agendado, vindo do agenda3. Cada alteração é informada ao Web Service.
 */
public class Script {

    /**
     * id identifies this entry to the web service in every form, while id_script is sent only by
     * upload.
     */
    public int id;
    public int id_script;
    public String descricao;
    public DateTime momento;
    public String table_destino;
    public String script_saida;
    public String periodo_inicial;
    public String periodo_final;
    public int linhas_json;
    public long ms;

    /**
     * These private fields are written only by setters that also notify the web service, and only
     * status has a getter.
     */
    private int status;
    private DateTime execucao;
    private DateTime ultimoBackupSincronizado;
    private DateTime upload;
    private String sql;
    private int linhas;
    private long tempoExecucao;

    public Script(int id, int id_script, String descricao, DateTime momento, String table_destino, String script_saida,
                  String periodo_inicial, String periodo_final, int status, DateTime execucao) {
        this.id = id;
        this.id_script = id_script;
        this.descricao = descricao;
        this.momento = momento;
        this.table_destino = table_destino;
        this.script_saida = script_saida;
        this.periodo_inicial = periodo_inicial;
        this.periodo_final = periodo_final;
        this.status = status;
        this.execucao = execucao;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        updateinfo("status", String.valueOf(status));
    }

    public void setUltimoBackupSincronizado(DateTime data) {
        this.ultimoBackupSincronizado = data;
        updateinfo("data_ultimo_backup_sincronizado", data(data));
    }

    public void setSql(String sql) {
        this.sql = sql;
        updateinfo("script_processado", sql);
    }

    public void setExecucao(DateTime execucao) {
        this.execucao = execucao;
        updateinfo("execucao", data(execucao));
    }

    public void setLinhas(int linhas) {
        this.linhas = linhas;
        updateinfo("linhas", String.valueOf(linhas));
    }

    public void setTempoExecucao(long segundos) {
        this.tempoExecucao = segundos;
        updateinfo("tempo_execucao", String.valueOf(segundos));
    }

    public void setUpload(DateTime upload) {
        this.upload = upload;
        updateinfo("upload", data(upload));
    }

    /**
     * Dates are sent as yyyy-MM-dd HH:mm:ss, and a null date is sent as an empty string instead of
     * failing.
     */
    private static String data(DateTime data) {
        return data == null ? "" : data.toString("yyyy-MM-dd HH:mm:ss");
    }

    private static String url(String caminho) {
        return "http://" + (Config.debug ? WSConf.DEBUG_IP : WSConf.WS_IP) + "/ws/" + caminho;
    }

    public void updateinfo(String campo, String valor) {
        try {
            WSHelper.execute(Request.Post(url("updateinfo"))
                    .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                            .add("id", String.valueOf(id)).add("campo", campo).add("valor", valor).build()));
        } catch (Exception e) {
            // The failure is logged with code 13. The calling setter has already changed the local
            // field, so after a failure the local and remote values can differ.
            Log.insert(13, "Não foi possivel atualizar o campo " + campo + " do script " + id + "\n" + Util.exeptionToString(e));
        }
    }

    /**
     * Envia cada lote JSON ao Web Service; uma falha é lançada para quem chamou.
     */
    public void upload(List<String> json, int lote) throws IOException {
        // Each batch goes in its own request, in list order, and all of them carry the same lote
        // number. The first failing request throws, and the remaining batches are not sent.
        for (String dados : json) {
            WSHelper.execute(Request.Post(url("upload"))
                    .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                            .add("id", String.valueOf(id)).add("id_script", String.valueOf(id_script))
                            .add("id_cliente", Config.get("CÓDIGO")).add("table_destino", table_destino)
                            .add("lote", String.valueOf(lote)).add("dados", dados).build()));
        }
    }
}
