/*
 * A JFrame that can be fixed at one size and centered on the screen.
 */
package GWidgets;

import java.awt.Dimension;
import javax.swing.JFrame;

/**
 * A frame of fixed size.
 */
public class GWindow extends JFrame {

    public void setStaticSize(Dimension size) {
        setSize(size);
        setMinimumSize(size);
        setResizable(false);
    }

    /**
     * Centering uses the current size, so call this after setStaticSize.
     */
    public void makeCentral() {
        setLocationRelativeTo(null);
    }
}
