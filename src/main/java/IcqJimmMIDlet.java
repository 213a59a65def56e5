import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * ICQJimm MIDlet
 */


public class IcqJimmMIDlet extends MIDlet {

    private IcqCanvas canvas;

    public void startApp() {
        // The platform calls startApp again after each pause, so the null check makes sure the
        // canvas is created, shown and started only once.
        if (canvas == null) {
            canvas = new IcqCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.saveProfile();
            canvas.stop();
        }
        // Reports to the platform that the MIDlet is now destroyed.
        notifyDestroyed();
    }
    
} //class
