/*
 * Timer task that runs RecordsView.moveDown on the timer's thread instead of the UI event thread,
 * and shows any error it throws as an alert.
 */
package mivenix;

import java.util.TimerTask;

public class MoveDown extends TimerTask
{
    MiveNix miveNix;
    public MoveDown(MiveNix m)
    {
        miveNix = m;
    }

    public void run()
    {
        try
        {
            miveNix.recordsForm.moveDown();
        }
        catch(Throwable t)
        {
            miveNix.showErrorAlert("run: "+t.toString());
        }
    }
}
