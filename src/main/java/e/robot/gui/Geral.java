/*
 * Builds the settings tab: six labelled fields loaded from CONFIG, a button that looks up the
 * token on the web service and copies the returned JSON keys into CONFIG, a button that saves the
 * editable fields, and one that clears the database through DbsLimpar. salvaMetaDadosAutomatico
 * runs the same lookup without the screen. salvaMetaDadosWS sends the whole CONFIG table back,
 * retrying until a post succeeds. A failed lookup is signalled by returning the ERRO_TOKEN text
 * instead of throwing, so callers compare the result against that constant.
 */
package e.robot.gui;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.DbsLimpar;
import e.robot.Dbs;
import e.robot.Log;
import e.robot.WSConf;
import e.robot.WSHelper;

import engines.CriaArquivoToken;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import jpkj.Map;
import jpkj.Util;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

public class Geral extends javax.swing.JPanel {

    /**
     * getDadosCadastrais returns this text in place of the reply when the request fails, and the
     * screen shows it to the user. A reply whose body equals this text would also be treated as a
     * failure.
     */
    private static final String ERRO_TOKEN = "Não foi possivel consultar token no WS";

    private javax.swing.JTextField TOKEN;
    private javax.swing.JTextField CODIGO;
    private javax.swing.JTextField CNPJ;
    private javax.swing.JTextField ODBC_DNS;
    private javax.swing.JTextField ODBC_USUARIO;
    private javax.swing.JPasswordField ODBC_SENHA;
    private e.robot.gui.RoundButton roundButton1;
    private e.robot.gui.RoundButton roundButton2;
    private e.robot.gui.RoundButton roundButton3;

    public Geral() {
        initComponents();

        // The clear-database button is grey instead of the RoundButton default blue.
        roundButton3.bgColor = new java.awt.Color(153, 153, 153);
        roundButton3.textColor = java.awt.Color.white;
        // Field contents come from CONFIG on each construction. CODIGO and CNPJ are read-only and
        // change only through a Consultar lookup.
        TOKEN.setText(Config.get("TOKEN"));
        CODIGO.setText(Config.get("CÓDIGO"));
        CNPJ.setText(Config.get("CNPJ"));
        ODBC_DNS.setText(Config.get("ODBC DNS"));
        ODBC_USUARIO.setText(Config.get("ODBC USUARIO"));
        ODBC_SENHA.setText(Config.get("ODBC SENHA"));
    }

    private void initComponents() {

        TOKEN = new javax.swing.JTextField();
        CODIGO = new javax.swing.JTextField();
        CNPJ = new javax.swing.JTextField();
        ODBC_DNS = new javax.swing.JTextField();
        ODBC_USUARIO = new javax.swing.JTextField();
        ODBC_SENHA = new javax.swing.JPasswordField();
        roundButton1 = new e.robot.gui.RoundButton();
        roundButton2 = new e.robot.gui.RoundButton();
        roundButton3 = new e.robot.gui.RoundButton();
        // labels and campos are parallel arrays in which index i pairs a label with its field, so
        // both must keep the same order and length.
        javax.swing.JLabel[] labels = {new javax.swing.JLabel("Token"), new javax.swing.JLabel("Código"),
                new javax.swing.JLabel("CNPJ"), new javax.swing.JLabel("ODBC DNS"),
                new javax.swing.JLabel("ODBC Usuário"), new javax.swing.JLabel("ODBC Senha")};
        javax.swing.JComponent[] campos = {TOKEN, CODIGO, CNPJ, ODBC_DNS, ODBC_USUARIO, ODBC_SENHA};

        setBackground(new java.awt.Color(215, 215, 215));
        CODIGO.setEditable(false);
        CNPJ.setEditable(false);

        roundButton1.setText("Consultar");
        roundButton1.addActionListener(evt -> roundButton1ActionPerformed(evt));
        roundButton2.setText("Gravar");
        roundButton2.addActionListener(evt -> roundButton2ActionPerformed(evt));
        roundButton3.setText("Limpar banco");
        roundButton3.addActionListener(evt -> DbsLimpar.limparBancoDeDados());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        GroupLayout.ParallelGroup colunaLabels = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup colunaCampos = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup linhas = layout.createSequentialGroup().addContainerGap();
        // Each pass adds the label and field to their columns for the horizontal layout and a
        // baseline-aligned row to linhas for the vertical one. Fields get a preferred width of 250
        // and may grow.
        for (int i = 0; i < campos.length; i++) {
            colunaLabels.addComponent(labels[i]);
            colunaCampos.addComponent(campos[i], GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE);
            linhas.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labels[i])
                    .addComponent(campos[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        }
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(colunaLabels)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(colunaCampos))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(roundButton3)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(roundButton1)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(roundButton2)))
                        .addContainerGap()
        );
        // The vertical group reuses linhas, so the button row sits below the six field rows, and
        // the final gap absorbs any extra height.
        layout.setVerticalGroup(
                linhas.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(roundButton3, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                .addComponent(roundButton1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                .addComponent(roundButton2, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    /**
     * Queries the web service with the trimmed token, stores the returned keys in CONFIG, and then
     * refreshes the read-only fields and the window header from CONFIG.
     */
    private void roundButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        String dados = getDadosCadastrais(TOKEN.getText().trim());
        if (ERRO_TOKEN.equals(dados)) {
            jpkj.Msg.show(ERRO_TOKEN);
            return;
        }
        atualizaDadosCadastrais(dados);
        CODIGO.setText(Config.get("CÓDIGO"));
        CNPJ.setText(Config.get("CNPJ"));
        Main.atualizarCabecalhoTela();
    }

    private void roundButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the editable fields are written, so CODIGO and CNPJ stay as the last lookup left
        // them. CriaArquivoToken runs after TOKEN is stored.
        Config.set("TOKEN", TOKEN.getText());
        Config.set("ODBC DNS", ODBC_DNS.getText());
        Config.set("ODBC USUARIO", ODBC_USUARIO.getText());
        Config.set("ODBC SENHA", new String(ODBC_SENHA.getPassword()));
        CriaArquivoToken.main();
        jpkj.Msg.show("configurações salvas com sucesso");
        Log.insert(3, "Dados gerais salvos com sucesso");
    }

    private static String url(String caminho) {
        return "http://" + (Config.debug ? WSConf.DEBUG_IP : WSConf.WS_IP) + "/ws/" + caminho;
    }

    /**
     * Os dados do cliente do token, um objeto JSON de chaves e valores da CONFIG.
     */
    public String getDadosCadastrais(String token) {
        try {
            // Posts the WSConf credentials and the token as a form to /ws/token and returns the
            // reply body as text.
            return WSHelper.execute(Request.Post(url("token"))
                    .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                            .add("token", token).build())).asString();
        } catch (Exception e) {
            // Any exception, network or otherwise, is logged with code 13 and becomes the
            // ERRO_TOKEN return.
            Log.insert(13, ERRO_TOKEN + "\n" + Util.exeptionToString(e));
            return ERRO_TOKEN;
        }
    }

    public void atualizaDadosCadastrais(String dados) {
        // Each top-level member becomes a CONFIG entry under its own name. String values are
        // stored bare and other JSON values as their JSON text; for example,
        // {"CNPJ":"123","ATIVO":true} stores 123 and true. Text that is not a JSON object makes
        // the parse throw.
        for (JsonObject.Member membro : Json.parse(dados).asObject()) {
            JsonValue valor = membro.getValue();
            Config.get(membro.getName());
            Config.set(membro.getName(), valor.isString() ? valor.asString() : valor.toString());
        }
    }

    public void salvaMetaDadosAutomatico() {
        String token = Config.get("TOKEN");
        // With no token saved, nothing is requested.
        if (token.trim().isEmpty()) {
            return;
        }
        String dados = getDadosCadastrais(token);
        // A failed lookup leaves CONFIG unchanged.
        if (!ERRO_TOKEN.equals(dados)) {
            atualizaDadosCadastrais(dados);
        }
    }

    public void salvaMetaDadosWS() throws InterruptedException {
        JsonObject metadados = Json.object();
        // A snapshot of every CONFIG key and value is taken once, before the retry loop, so later
        // changes are not included in a retry.
        for (Map<String, String> linha : Dbs.sqlite.get("SELECT CHAVE, VALOR FROM CONFIG")) {
            metadados.add(linha.get("CHAVE"), linha.get("VALOR"));
        }
        // Retries until one post succeeds, waiting TEMPO_ATUALIZACAO_METADADOS between tries, and
        // only an interrupt during the wait ends it early.
        while (true) {
            try {
                WSHelper.execute(Request.Post(url("metadados"))
                        .bodyForm(Form.form().add("usuario", WSConf.WS_USER).add("senha", WSConf.WS_PWD)
                                .add("id", Config.get("CÓDIGO")).add("metadados", metadados.toString()).build()));
                return;
            } catch (Exception e) {
                Log.insert(22, "Erro ao tentar gravar os metadados no Web Service. " + Util.exeptionToString(e));
                Thread.sleep(Constantes.TEMPO_ATUALIZACAO_METADADOS);
            }
        }
    }
}
