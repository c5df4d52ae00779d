/*
 * Shows a modal OK/Cancel dialog with a message above a password field and returns what was typed.
 */
package GUtils;

import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import java.awt.GridLayout;

/**
 * Common dialogs.
 */
public class Dialogs {

    /**
     * Asks for a password; null on cancel.
     */
    public static String getPassword(Component parent, String title, String message) {
        JPanel panel = new JPanel(new GridLayout(2, 1));
        JPasswordField field = new JPasswordField(20);
        panel.add(new JLabel(message));
        panel.add(field);
        int res = JOptionPane.showConfirmDialog(parent, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Only the OK button yields text, which is empty if nothing was typed; Cancel or closing
        // the dialog yields null.
        return res == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
    }
}
