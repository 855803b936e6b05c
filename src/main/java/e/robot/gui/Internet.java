/*
 * Swing panel for the proxy settings: an enable checkbox plus host, port, user and password
 * fields, all kept in Config under "USA PROXY" and the "PROXY ..." keys. The constructor builds
 * the widgets, fills them from Config and runs the checkbox handler to set which fields can be
 * edited. Toggling the checkbox writes the flag to Config at once and, when unchecked, disables
 * and blanks the fields. "Testar" requests the WS testeProxy endpoint with the values currently
 * typed, through the proxy when it is enabled, and shows the reply. "Gravar" saves every field to
 * Config and then sets or clears the JVM-wide proxy system properties.
 */
package e.robot.gui;

import e.robot.Config;
import e.robot.WSConf;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;

public class Internet extends javax.swing.JPanel {

    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    private javax.swing.ButtonGroup buttonGroup4;
    private javax.swing.ButtonGroup buttonGroup5;
    private javax.swing.ButtonGroup buttonGroup6;
    private javax.swing.ButtonGroup buttonGroup7;
    private javax.swing.ButtonGroup buttonGroup8;
    private javax.swing.JTextField ENDERECO;
    private javax.swing.JTextField PORTA;
    private javax.swing.JPasswordField SENHA;
    private javax.swing.JCheckBox USA_PROXY;
    private javax.swing.JTextField USUARIO;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private e.robot.gui.RoundButton roundButton1;
    private e.robot.gui.RoundButton roundButton2;

    public Internet() {
        java.lang.System.gc();
        initComponents();

        // Styles the Gravar button grey with white text. This must follow initComponents, which
        // creates the button.
        roundButton2.bgColor = new java.awt.Color(153, 153, 153);
        roundButton2.textColor = java.awt.Color.white;
        // A saved value other than "true", in any letter case, leaves the box unchecked.
        USA_PROXY.setSelected(Config.get("USA PROXY").equalsIgnoreCase("true"));
        // Called with a null event, which the handler never reads. It writes the flag back to
        // Config and queues the enable/blank step with invokeLater. When this constructor runs on
        // the event thread, that step runs after the fields are filled below. With the box
        // unchecked, the loaded values are then blanked in the widgets, while Config keeps them
        // until Gravar saves the empty fields.
        USA_PROXYActionPerformed(null);
        ENDERECO.setText(Config.get("PROXY ENDERECO"));
        PORTA.setText(Config.get("PROXY PORTA"));
        USUARIO.setText(Config.get("PROXY USUARIO"));
        SENHA.setText(Config.get("PROXY SENHA"));

    }

    /**
     * Creates every widget, connects the three listeners to their handlers and lays out the panel
     * with GroupLayout. The fields must exist before the constructor reads or writes them.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        buttonGroup3 = new javax.swing.ButtonGroup();
        buttonGroup4 = new javax.swing.ButtonGroup();
        buttonGroup5 = new javax.swing.ButtonGroup();
        buttonGroup6 = new javax.swing.ButtonGroup();
        buttonGroup7 = new javax.swing.ButtonGroup();
        buttonGroup8 = new javax.swing.ButtonGroup();
        USA_PROXY = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        ENDERECO = new javax.swing.JTextField();
        PORTA = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        USUARIO = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        roundButton1 = new e.robot.gui.RoundButton();
        SENHA = new javax.swing.JPasswordField();
        roundButton2 = new e.robot.gui.RoundButton();

        setBackground(new java.awt.Color(215, 215, 215));

        USA_PROXY.setBackground(new java.awt.Color(215, 215, 215));
        USA_PROXY.setText("Usar Proxy");
        USA_PROXY.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                USA_PROXYActionPerformed(evt);
            }
        });

        jLabel1.setText("Endereço");

        jLabel2.setText("Porta");

        jLabel3.setText("Usuário");

        jLabel4.setText("Senha");

        roundButton1.setText("Testar");
        roundButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                roundButton1ActionPerformed(evt);
            }
        });

        roundButton2.setText("Gravar");
        roundButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                roundButton2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the four labels form a left column and the fields a right one. Porta and
        // Usuário ask for a width of 123 that can grow, and share a trailing-aligned column with
        // Senha. That column is followed by a gap that can stretch (preferred 224) and the
        // 99-pixel Testar button. The checkbox sits alone on top, and the 99-pixel Gravar button
        // is pushed to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel1)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel3)
                                                        .addComponent(jLabel4))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(ENDERECO)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                        .addComponent(SENHA)
                                                                        .addComponent(PORTA, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE)
                                                                        .addComponent(USUARIO, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 224, Short.MAX_VALUE)
                                                                .addComponent(roundButton1, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(USA_PROXY)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(roundButton2, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        // Vertically, the rows run checkbox, Endereço, Porta, Usuário, then Senha with Testar on
        // the same baseline, and finally Gravar. Both buttons are fixed at 23 pixels tall, and the
        // trailing container gap takes up any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(USA_PROXY)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(ENDERECO, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(PORTA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(USUARIO, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(roundButton1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(SENHA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(roundButton2, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

    }

    /**
     * Tests with the values typed in the panel, not those saved in Config, so settings can be
     * checked before Gravar. With the proxy enabled, the port must parse as an int. The host and
     * credentials are then registered with a new Executor before the request is routed through
     * that proxy. The request always goes to WSConf.WS_IP, never to the debug address.
     */
    private void roundButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        String retorno = "";
        try {
            if (this.USA_PROXY.isSelected()) {
                org.apache.http.HttpHost proxy = new org.apache.http.HttpHost(ENDERECO.getText(), Integer.parseInt(PORTA.getText()));
                retorno = Executor.newInstance().auth(proxy, USUARIO.getText(), SENHA.getText()).execute(Request.Get("http://" + WSConf.WS_IP + "/ws/testeProxy").viaProxy(proxy))
                        .returnContent().asString();
            } else {
                retorno = Executor.newInstance().execute(Request.Get("http://" + WSConf.WS_IP + "/ws/testeProxy"))
                        .returnContent().asString();
            }
        } catch (Exception ex) {
            // Reached on any failure, including a non-numeric port (NumberFormatException) or a
            // status of 300 or above from returnContent. It logs a short entry under 5 and the
            // full exception text under 14, shows a generic message, and returns without showing a
            // result.
            e.robot.Log.insert(5, "Teste de conexão com a internet com erro");
            jpkj.Msg.show("Ocorreu um erro ");
            e.robot.Log.insert(14, jpkj.Util.exeptionToString(ex));
            return;
        }

        // Shows the raw response body to the user as the test result.
        jpkj.Msg.show(retorno);

    }

    /**
     * Saves the flag at once, so it takes effect in Config even if Gravar is never pressed.
     * Unchecking blanks the four fields, and checking again only re-enables them without restoring
     * the old text.
     */
    private void USA_PROXYActionPerformed(java.awt.event.ActionEvent evt) {

        Config.set("USA PROXY", USA_PROXY.isSelected() ? "true" : "false");
        // The widget changes are queued on the Swing event thread and read the checkbox state when
        // they run, not when they were queued.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                try {
                    if (USA_PROXY.isSelected() == false) {
                        ENDERECO.setEnabled(false);
                        PORTA.setEnabled(false);
                        USUARIO.setEnabled(false);
                        SENHA.setEnabled(false);
                        ENDERECO.setText("");
                        PORTA.setText("");
                        USUARIO.setText("");
                        SENHA.setText("");
                    } else {
                        ENDERECO.setEnabled(true);
                        PORTA.setEnabled(true);
                        USUARIO.setEnabled(true);
                        SENHA.setEnabled(true);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

    }

    /**
     * Saves all five values first and shows the success message before the system properties are
     * touched, so that message appears even if applying them fails. Only host and port go into
     * system properties; the user and password are stored in Config alone.
     */
    private void roundButton2ActionPerformed(java.awt.event.ActionEvent evt) {

        Config.set("USA PROXY", USA_PROXY.isSelected() ? "true" : "false");
        Config.set("PROXY ENDERECO", ENDERECO.getText());
        Config.set("PROXY PORTA", PORTA.getText());
        Config.set("PROXY USUARIO", USUARIO.getText());
        Config.set("PROXY SENHA", SENHA.getText());
        jpkj.Msg.show("configurações salvas com sucesso");
        e.robot.Log.insert(3, "Dados de proxy salvos com sucesso");

        try {
            // Re-reads the flag just saved to Config rather than the checkbox.
            if (Config.get("USA PROXY").equalsIgnoreCase("true")) {
                // With system proxies turned off, the explicit http.proxyHost and http.proxyPort
                // apply to the whole process, for later connections that read these properties.
                // These two keys do not cover https traffic.
                System.setProperty("java.net.useSystemProxies", "false");
                System.setProperty("http.proxyHost", Config.get("PROXY ENDERECO"));
                System.setProperty("http.proxyPort", Config.get("PROXY PORTA"));
            } else {
                // Turning the proxy off clears the explicit host and port and leaves the choice of
                // proxy to the operating system settings.
                System.setProperty("java.net.useSystemProxies", "true");
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }

        } catch (Exception ex) {

            // System.setProperty throws when a value is null or a security manager refuses the
            // change. Either case ends up here, after the success message has already been shown.
            jpkj.Msg.show("Não foi possivel aplicar as informações de proxy , verifique o uso do programa como administrador");
            e.robot.Log.insert(13, "Não foi possivel aplicar o proxy");
        }

    }
}
