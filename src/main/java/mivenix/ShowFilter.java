/*
 * Filter screen with one TextField per header, in header order, so item i edits the filter for
 * column i. Apply copies the texts into midlet.filter and resets RecordsView to a fresh scan. It
 * then shows the wait form and schedules MoveDown to find the first matching record. Choose opens
 * ChooseSymbol, which appends a symbol to one of these fields.
 */
package mivenix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ShowFilter extends Form  implements CommandListener
{
    MiveNix midlet;
    Command ok;
    Command cancel;
    Command choose;
    
    public ShowFilter(MiveNix m)
    {
        super ("...");
        midlet = m;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            midlet.showErrorAlert("ShowFilter: "+e.toString());
            e.printStackTrace();
        }
    }
    
    public ShowFilter()
    {
        this(null);
    }

    TextField field;
    String label;
    private void jbInit() throws Exception
    {
        this.setCommandListener(this);
        
        ok = new Command(midlet.getLabel("ApplyFilterLabel"), Command.ITEM, 1);
        cancel = new Command(midlet.getLabel("CancelFilterLabel"), Command.CANCEL, 2);
        choose = new Command(midlet.getLabel("ChooseSymbolLabel"), Command.OK, 3);
        addCommand(ok);
        addCommand(cancel);
        addCommand(choose);

        setTitle(midlet.getLabel("FilterFormCaption"));

        composeForm();
    }

    void composeForm()
    {
        for(int i=0; i<midlet.headers.size(); i++)
        {
            label = midlet.headers.elementAt(i).toString();
            // Each filter text is limited to 100 characters.
            field = new TextField(label, "", 100, TextField.ANY);
            append(field);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == ok)
        {
            midlet.filter.removeAllElements();
            for(int i=0; i<midlet.headers.size(); i++)
            {
                field = (TextField)get(i);
                midlet.filter.addElement(field.getString());
            }

            //Reset records counter and cache and set to first record
            midlet.recordsForm.composeBlancForm();
            // With current at -1 and the cache cleared, the next moveDown starts a scan and
            // numbers rows from 1 again. skipHeaders puts the decompressor back at the first data
            // row.
            midlet.recordsForm.current = -1;
            midlet.recordsForm.cacheFull = false;
            try
            {
                midlet.recordsForm.skipHeaders();
            }
            catch(Throwable t)
            {
                midlet.showErrorAlert("filter/skipHeader: "+t.toString());
            }
            midlet.recordsForm.cache.removeAllElements();
            
            midlet.display.setCurrent(midlet.waitForm);
            midlet.timer.schedule((new MoveDown(midlet)), 123);
        }
        else if(command == cancel)
        {
            midlet.display.setCurrent(midlet.recordsForm);
        }

        else if(command == choose)
        {
            midlet.display.setCurrent(midlet.symbolForm);
        }

    }
}
