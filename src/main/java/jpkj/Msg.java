/*
 * Shows a modal information dialog from any thread by running it on the Swing event dispatch
 * thread, placed over the active window or a visible frame.
 */
package jpkj;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Small helper to display simple messages during the execution of the bot.
 */
public final class Msg {

    private Msg() {
    }

    /**
     * Displays a message box within the Swing event dispatcher thread using a default title.
     *
     * @param message text to be shown to the user.
     */
    public static void show(String message) {
        show(message, "Aviso");
    }

    /**
     * Displays a message box within the Swing event dispatcher thread.
     *
     * @param message text to be shown to the user.
     * @param title   dialog title.
     */
    public static void show(String message, String title) {
        Runnable task = () -> {
            Component parent = resolveParent();
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        };
        // On the dispatch thread it runs directly, since invokeAndWait cannot be called there;
        // otherwise the caller blocks until the dialog is closed.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                // Any other failure queues the dialog again without waiting for it.
                SwingUtilities.invokeLater(task);
            }
        }
    }

    private static Component resolveParent() {
        // Prefers the active window, then the first visible frame; returning null leaves the
        // dialog without an owner window.
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (activeWindow != null && activeWindow.isShowing()) {
            return activeWindow;
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame != null && frame.isVisible()) {
                return frame;
            }
        }
        return null;
    }
}
