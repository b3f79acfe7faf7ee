/*
 * Placeholder screen shown while RecordsView.moveDown scans for a match. moveDown clears tick at
 * the start of each call and sets it to the row count every 100 rows.
 */
package mivenix;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class WaitForm extends Form
{
    MiveNix miveNix;
    public WaitForm(MiveNix m)
    {
        super(m.getLabel("ViewFormCaption"));
        miveNix = m;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            miveNix.showErrorAlert("WaitForm: "+e.toString());
            e.printStackTrace();
        }
    }

    public StringItem tick;
    private void jbInit() throws Exception
    {
        // "..." shows until the first moveDown clears it.
        tick = new StringItem("", "...");
        append(tick);
    }
    
   
}
