/*
 * Builds an implicit list of symbols to add to filter text. Each symbol comes from the "Symbols"
 * label, split on ';'. The list has one command per data header. Choosing a header command appends
 * the selected symbol to that header's field on the filter form and returns to it. The Cancel
 * command returns to the filter form without changing anything.
 */
package mivenix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class ChooseSymbol extends List  implements CommandListener
{
    MiveNix midlet;
    TextField textField, curOneField;

    Command cancel ;
    
    public ChooseSymbol(MiveNix m)
    {
        super ("...", List.IMPLICIT);
        midlet = m;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            midlet.showErrorAlert("ChooseSymbol: "+e.toString());
            e.printStackTrace();
        }
    }
    
    String token;
    char ch;
    String symbols;
    /**
     * Appending one ';' to the label makes the last token end like the others, so "a;b" gives the
     * entries "a" and "b". Two ';' in a row give an empty entry.
     */
    void addLabels()
    {
        token = "";
        symbols = midlet.getLabel("Symbols") + ";";
        for (int i=0; i<symbols.length(); i++)
        {
            ch = symbols.charAt(i);
            if(ch==';')
            {
                append(token, null);
                token = "";
            }
            else
            {
                token += ch;
            }
        }
    }
    
    public ChooseSymbol()
    {
        this(null);
    }
    
    private void jbInit() throws Exception
    {
        setCommandListener(this);

      cancel = new Command(midlet.getLabel("CancelSymbolLabel"), Command.CANCEL, 1);
      addCommand(cancel);

      // Each command's label is the header text itself, because commandAction finds the column by
      // comparing labels.
      for(index=0; index< midlet.headers.size(); index++)
        addCommand(new Command(midlet.headers.elementAt(index).toString(), Command.OK, 2));

      addLabels();

      setTitle(midlet.getLabel("SymbolsFormCaption"));
    }

    int index;
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == cancel)
        {
            midlet.display.setCurrent(midlet.filterForm);
            return;
        }

        // Without this guard, an empty filter form would make get(index) below fail.
        if(midlet.filterForm.size()<=0)
            return;

        for(index=0; index< midlet.headers.size(); index++)
        {
            if( command.getLabel().equals(midlet.headers.elementAt(index).toString()) )
            {
              // The header index is also the item index, because ShowFilter.composeForm appends
              // exactly one TextField per header, in header order.
              textField = (TextField)midlet.filterForm.get(index);
              textField.setString(textField.getString()+this.getString(this.getSelectedIndex()));
              midlet.display.setCurrent(midlet.filterForm);
              return;
            }
        }
    }
}
