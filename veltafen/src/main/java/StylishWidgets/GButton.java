/*
 * A JButton with the given text whose focus outline is not painted.
 */
package StylishWidgets;

import javax.swing.JButton;

/**
 * The application's button.
 */
public class GButton extends JButton {

    public GButton(String text) {
        super(text);
        setFocusPainted(false);
    }
}
