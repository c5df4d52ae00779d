/*
 * An undecorated window showing the program name and version in bold dark text inside a dark
 * border, centered on the screen.
 */
package veltafen;

import java.awt.Color;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while the main window is built.
 */
public class SplashScreen extends JWindow {

    public SplashScreen() {
        JLabel label = new JLabel("Denkovi Finder " + MainWindow.version, SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 18f));
        label.setForeground(MainWindow.darkColor);
        label.setOpaque(true);
        label.setBackground(Color.white);
        label.setBorder(BorderFactory.createLineBorder(MainWindow.darkColor, 2));
        add(label);
        setSize(320, 120);
        // Called after setSize because centering uses the current size; centering first would put
        // the top-left corner at the screen's center.
        setLocationRelativeTo(null);
    }
}
