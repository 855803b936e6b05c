/*
 * Entry point that returns at once and does nothing.
 */
package e.robot;

@SuppressWarnings("SpellCheckingInspection")
public class Lab {

    public static void main(String[] args) {
        return;
    }
}
