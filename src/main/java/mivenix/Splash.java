package mivenix;

import javax.microedition.lcdui.Form;

/**
 * Shown from the MIDlet's construction until startApp has read the labels and the data and sets
 * the records view. It reads no label, since labels are read only later, in startApp.
 */
public class Splash extends Form
{
    public Splash()
    {
        super("miveNix");
    }
}
