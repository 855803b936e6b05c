/*
 * Drives the program's Swing screens directly and finds their components by name through campo. It
 * covers the general tab with a bad token, the internet tab's proxy test and save buttons against
 * a closed local port, and the main window's header. The window test is skipped when no display is
 * available.
 */
package e.robot.gui;

import e.robot.Base;
import e.robot.Config;
import e.robot.Constantes;

import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class TelaTest extends Base {

    @Test
    void geralComTokenErrado() {
        // An unknown token yields this message string instead of data.
        assertEquals("Não foi possivel consultar token no WS", new Geral().getDadosCadastrais("errado"));
    }

    @Test
    void internetTestarEGravar() throws Exception {
        Internet aba = new Internet();
        Thread.sleep(500); // a verificação de proxy do construtor limpa os campos
        JCheckBox usaProxy = campo(aba, "USA_PROXY");
        if (!usaProxy.isSelected()) {
            usaProxy.doClick();
        }
        ((JTextField) campo(aba, "ENDERECO")).setText("localhost");
        ((JTextField) campo(aba, "PORTA")).setText(String.valueOf(portaFechada()));
        int antes = pedidos("/ws/testeProxy").size();
        ((JButton) campo(aba, "roundButton1")).doClick();
        assertEquals(antes, pedidos("/ws/testeProxy").size(), "o teste não passou pelo proxy");

        ((JButton) campo(aba, "roundButton2")).doClick();
        // The save button is expected to write the proxy fields to CONFIG under USA PROXY and
        // PROXY ENDERECO.
        assertEquals("true", Config.get("USA PROXY"));
        assertEquals("localhost", Config.get("PROXY ENDERECO"));

        // Turning the proxy off and saving must also clear the http.proxyHost system property;
        // otherwise the test request would still go to the closed port, and exactly one more
        // request must now reach the server.
        usaProxy.doClick();
        ((JButton) campo(aba, "roundButton2")).doClick();
        assertNull(System.getProperty("http.proxyHost"), "o proxy desligado continua em uso");
        ((JButton) campo(aba, "roundButton1")).doClick();
        assertEquals(antes + 1, pedidos("/ws/testeProxy").size());
    }

    @Test
    void janela() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The refresh interval is made large so the change to 4 below comes from the explicit
        // atualizarCabecalhoTela call; the labels show the CONFIG keys of the same names.
        Constantes.TEMPO_ATUALIZACAO_STATUS_GUI = 600000;
        definir("CADASTRO", "Cliente Teste");
        definir("AGENDADO_TOTAL", "3");
        Main janela = new Main();
        try {
            JLabel total = campo(janela, "AGENDADO_TOTAL");
            // The label is polled rather than read once because the header may fill in after the
            // constructor returns.
            esperar(() -> "3".equals(total.getText()));
            assertEquals("Cliente Teste", ((JLabel) campo(janela, "CADASTRO")).getText());
            assertEquals("e-Robô 1.0", janela.getTitle());
            assertEquals(2, ((JTabbedPane) janela.getContentPane().getComponent(1)).getTabCount());

            definir("AGENDADO_TOTAL", "4");
            Main.atualizarCabecalhoTela();
            esperar(() -> "4".equals(total.getText()));
        } finally {
            // dispose runs in finally so a failed assertion does not leave the window open.
            janela.dispose();
        }
    }
}
