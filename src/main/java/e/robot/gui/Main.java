/*
 * Builds the main window, with a header grid of name and value labels above the Geral and Internet
 * tabs, and keeps the header current with two daemon threads. One thread repeatedly calls
 * atualizarCabecalhoTela, which reads CONFIG and the service status on the calling thread and
 * hands only the label updates to the Swing event thread. The other thread does the same for the
 * synchronization status. The static tela is set after the window shows, and until then the
 * refresh does nothing, so callers such as Geral may call it at any time.
 */
package e.robot.gui;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.ERobot;
import e.robot.Log;

import engines.UpdateStatusSinc;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import jpkj.Util;
import jpkj.UtilFile;

/**
 * A janela do programa: o cabeçalho com o estado do robô e as abas Geral e Internet.
 */
public class Main extends JFrame {

    /**
     * This is the one window the static refresh writes to, and constructing another Main replaces
     * it.
     */
    private static Main tela = null;

    private final JLabel CADASTRO = new JLabel();
    private final JLabel STATUS_SERVICO = new JLabel();
    private final JLabel AGENDADO_TOTAL = new JLabel();
    private final JLabel AGENDADO_ATRASADO = new JLabel();
    private final JLabel DOMINIO_WEB = new JLabel();
    private final JLabel STATUS_SINCRONIZACAO = new JLabel();

    public Main() {
        // The title carries the trimmed text of version.txt, which UtilFile.load returns as empty
        // when the file cannot be read.
        super("e-Robô " + UtilFile.load("version.txt").trim());

        JPanel cabecalho = new JPanel(new GridLayout(0, 2, 10, 2));
        cabecalho.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        // Each row pairs a caption with its value label. The administrator row is fixed at
        // construction and is never refreshed.
        Object[][] linhas = {{"Cadastro", CADASTRO}, {"Serviço", STATUS_SERVICO}, {"Agendados", AGENDADO_TOTAL},
                {"Atrasados", AGENDADO_ATRASADO}, {"Domínio Web", DOMINIO_WEB}, {"Sincronização", STATUS_SINCRONIZACAO},
                {"Administrador", new JLabel(ERobot.isAdmin() ? "Sim" : "Não")}};
        for (Object[] linha : linhas) {
            cabecalho.add(new JLabel((String) linha[0]));
            cabecalho.add((JLabel) linha[1]);
        }

        JTabbedPane abas = new JTabbedPane();
        abas.addTab("Geral", new Geral());
        abas.addTab("Internet", new Internet());

        getContentPane().add(cabecalho, BorderLayout.NORTH);
        getContentPane().add(abas, BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // tela is set only once the window exists and is visible, just before the refresh threads
        // start.
        tela = this;

        repetir("Status GUI", Constantes.TEMPO_ATUALIZACAO_STATUS_GUI, Main::atualizarCabecalhoTela);
        repetir("Status Sincronização", Constantes.TEMPO_ATUALIZACAO_STATUS_WS, () -> {
            String status = new UpdateStatusSinc().updateStatusSincronizacao();
            SwingUtilities.invokeLater(() -> STATUS_SINCRONIZACAO.setText(status));
        });
    }

    /**
     * Runs the task, sleeps intervalo ms and repeats for the life of the process, and being a
     * daemon the thread does not keep the JVM alive. An exception is logged with code 14 and the
     * loop goes on.
     */
    private static void repetir(String nome, int intervalo, Runnable tarefa) {
        Thread t = new Thread(nome) {
            @Override
            public void run() {
                while (true) {
                    try {
                        tarefa.run();
                        sleep(intervalo);
                    } catch (Exception e) {
                        Log.insert(14, "Erro ao atualizar a tela " + Util.exeptionToString(e));
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Relê o cabeçalho; fora da janela não faz nada.
     */
    public static void atualizarCabecalhoTela() {
        // Copying the static field into a local gives the later lambda one fixed window reference.
        Main t = tela;
        if (t == null) {
            return;
        }
        String status = new Colecao().getServiceStatus();
        String[] valores = {Config.get("CADASTRO"), Config.get("AGENDADO_TOTAL"), Config.get("AGENDADO_ATRASADO"),
                Config.get("DOMINIO WEB")};
        SwingUtilities.invokeLater(() -> {
            t.STATUS_SERVICO.setText(status);
            t.CADASTRO.setText(valores[0]);
            t.AGENDADO_TOTAL.setText(valores[1]);
            t.AGENDADO_ATRASADO.setText(valores[2]);
            t.DOMINIO_WEB.setText(valores[3]);
        });
    }

    /**
     * Se a saída do tasklist cita o processo.
     */
    public static boolean isProcessRunning(String nome) {
        try {
            return Util.cmd("tasklist").contains(nome);
        } catch (Exception e) {
            Log.insert(14, "Não foi possivel consultar os processos " + Util.exeptionToString(e));
            return false;
        }
    }
}
