/*
 * Counts the web-service calls in progress through paired start and stop calls and shows that
 * state in a system tray tooltip. The tray icon is created on first use, and only when Config.gui
 * is set and the platform supports a tray.
 */
package e.robot;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/**
 * Conta as chamadas ao Web Service em andamento e, na janela, mostra-as no ícone da bandeja.
 */
public class TrayIndicator {

    /**
     * The counter changes only under the class lock, because start and stop are static
     * synchronized.
     */
    private static int chamadas = 0;
    private static TrayIcon icone = null;

    public static synchronized void start() {
        chamadas++;
        atualizar();
    }

    public static synchronized void stop() {
        chamadas--;
        atualizar();
    }

    private static void atualizar() {
        if (!Config.gui || !SystemTray.isSupported()) {
            return;
        }
        try {
            // The icon is a 16x16 blue disc drawn in code; it is added to the tray once and then
            // reused.
            if (icone == null) {
                BufferedImage imagem = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics g = imagem.getGraphics();
                g.setColor(new Color(0, 102, 204));
                g.fillOval(0, 0, 16, 16);
                icone = new TrayIcon(imagem, "e-Robô");
                icone.setImageAutoSize(true);
                SystemTray.getSystemTray().add(icone);
            }
            icone.setToolTip(chamadas > 0 ? "e-Robô - comunicando com o Web Service" : "e-Robô");
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }
}
