package veltafen;

import javax.swing.JFrame;

/**
 * The start: shows the splash screen, then builds the main window.
 */
public class VeltaFen {

    static MainWindow mw;

    public static void main(String[] args) {
        SplashScreen splashScreen = new SplashScreen();
        splashScreen.setVisible(true);
        mw = new MainWindow(splashScreen);
        mw.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
