/*
 * Paints a JButton as an antialiased rounded rectangle with 15-pixel corner arcs in bgColor,
 * darker while pressed. The text is left to the normal button painting, with textColor as the
 * foreground.
 */
package e.robot.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Botão pintado como um retângulo arredondado em bgColor, com o texto em textColor.
 */
public class RoundButton extends JButton {

    public Color bgColor = new Color(0, 102, 204);
    public Color textColor = Color.white;

    public RoundButton() {
        // Turning off the look-and-feel fill, focus ring and border leaves only the custom shape
        // visible.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting on a copy of the Graphics keeps the antialiasing hint and the color from
        // leaking into super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getModel().isPressed() ? bgColor.darker() : bgColor);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
        g2.dispose();
        setForeground(textColor);
        super.paintComponent(g);
    }
}
