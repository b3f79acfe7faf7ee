/*
 * Shows one data record at a time from the compressed resource "0.properties". The first row there
 * holds the headers, fields end with ';' and records end with '\n'. moveDown scans forward through
 * the Decompressor until a record passes the filter, and appends each match to cache. moveUp and
 * repeated moveDown calls within cache only move current, because the decompressor reads in one
 * direction. The decompressor always stands just past the last row scanned.
 */
package mivenix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class RecordsView extends Form implements CommandListener
{
    Alert alert;
    MiveNix midlet;
    int current = -1;
    String caption;
    
    Command up ;
    Command down;
    Command filter ;
    Command help;
    Command exit;
    
    /**
     * Holds OneRecord entries for the matching records found so far, in file order.
     */
    Vector cache = new Vector();
    
    /**
     * rowCount is the total shown after '/' in the title, taken from the "RowCount" label.
     */
    String rowCount = "0";
    
    
    public RecordsView(MiveNix m)
    {
        super("...");
        midlet = m;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            midlet.showErrorAlert("RecordsView: "+e.toString());
        }
    }
    
    public RecordsView()
    {
        this(null);
    }
    
    Image icon = null;
    private void jbInit() throws Exception
    {
        decompressor = new Decompressor(midlet, "0.properties");

        // getLabel returns "?InsertEmptyLine" for a missing key, so only an exact "yes" turns on
        // the blank line.
        if(midlet.getLabel("InsertEmptyLine").equals("yes"))
            midlet.fieldDelimiter = "\n\n";
        else
            midlet.fieldDelimiter = "\n";
        
        if(midlet.getLabel("HideEmptyFields").equals("yes"))
            midlet.skipEmptyField = true;
        else
            midlet.skipEmptyField = false;

        
        
        this.setCommandListener(this);
        
        try{icon = Image.createImage("/icons/miveNix.png");}catch(Throwable t){}
        caption = midlet.getLabel("InfoFormCaption");
        
        
        rowCount = midlet.getLabel("RowCount");
        
        
        // The memory figures are taken once, when the form is built, not when help is opened.
        String help_text = midlet.readFile("help.txt")+"\n\nPowered by miveNix v1.2.14"+"\nhttp://forms.example"
                +"\n\n"+Runtime.getRuntime().freeMemory()+"b/"+Runtime.getRuntime().totalMemory()+"b"
                +"\n"+System.getProperty("microedition.configuration")+"/"+System.getProperty("microedition.profiles");
        alert = new Alert(midlet.getLabel("InfoFormCaption"));
        alert.setString(help_text);
        alert.setType(AlertType.INFO);
        alert.setImage(icon);
        alert.setTimeout(Alert.FOREVER);

        caption = midlet.getLabel("ViewFormCaption");
    
        down = new Command(midlet.getLabel("GoDownLabel"), Command.CANCEL, 1);
        up= new Command(midlet.getLabel("GoUpLabel"), Command.ITEM, 2);
        filter = new Command(midlet.getLabel("OpenFilterLabel"), Command.ITEM, 3);
        help = new Command(midlet.getLabel("HelpLabel"), Command.ITEM, 4);
        exit = new Command(midlet.getLabel("ExitLabel"), Command.ITEM, 5);
        
        addCommand(up);
        addCommand(down);
        addCommand(exit);
        addCommand(filter);
        addCommand(help);

        // readHeaders must run first, because composeBlancForm, moveDown and the later forms all
        // size themselves by midlet.headers.
        readHeaders();
        composeBlancForm();
        moveDown();
    }
    
    Vector record, copy;
    int columnCount, columnCounter;
    String label, value, field, cKey,cValue;
    /**
     * Set while a scan is running and left true when a scan reaches the end without a match. Later
     * moveDown calls then skip reading and only refill the form.
     */
    boolean cacheFull = false;
    
    void moveDown() throws IOException
    {
        midlet.waitForm.tick.setText("");
        // This is true only when current is the last cached index, or -1 with an empty cache. For
        // example, with 3 cached records, current 1 moves to 2 without reading, and current 2
        // starts a scan.
        if(current+2>cache.size())
        {//read one record
            if(!cacheFull)
            {
                cacheFull = true;
                columnCounter = 0;

                int recordCount = 0;
                Vector record = new Vector();
                if(current>-1)
                    recordCount = ((OneRecord)cache.elementAt(current)).nn;

                // An empty field means the end of data. The loop then ends with cacheFull still
                // true.
                for(field = readNextField(); field.length()>0; field = readNextField())
                {
                    if(field.endsWith("\n"))
                    {//Last field in a record
                        // The trailing delimiter is cut off each field, so the row "a;b\n" becomes
                        // the values "a" and "b".
                        record.addElement(field.substring(0,field.length()-1));
                        Vector one = copyRecord(record);
                        record.removeAllElements();
                        recordCount++;
                        if(recordCount%100==0)
                            midlet.waitForm.tick.setText(String.valueOf(recordCount));

                        if(checkFilter(one))
                        {
                            cache.addElement(new OneRecord(recordCount, one));
                            current++;
                            cacheFull = false;
                            break;
                        }
                        else
                        {
                            columnCounter = 0;
                        }
                    }
                    else
                    {
                        record.addElement(field.substring(0,field.length()-1));
                        columnCounter++;
                    }
                }
            }
        }
        else
        {
            current++;
        }

        fillForm();
        midlet.display.setCurrent(midlet.recordsForm);
    }
    
    Object found;
    String fieldText, filterString;
    /**
     * Every column with a non-empty filter must contain its filter text, ignoring case. For
     * example, the filter "an" matches "Ivan". An empty filter string matches any value. record
     * has one entry per header, because copyRecord padded it.
     */
    boolean checkFilter(Vector record)
    {
        for(int i=0; i<midlet.headers.size(); i++)
        {
            found = record.elementAt(i);
            if(found==null)
                fieldText = "";
            else
                fieldText = found.toString();

            filterString = midlet.filter.elementAt(i).toString();
            filterString = lowerCase(filterString);
            fieldText = lowerCase(fieldText);
                
            if(!filterString.equals(""))
            {
                if(fieldText.indexOf(filterString)<0)
                    return false;
            }
        }//for

        return true;
    }

    StringBuffer buf;
    int k;
    /**
     * After toLowerCase, this maps U+0410 to U+042F onto U+0430 to U+044F and U+0401 onto U+0451
     * by hand. So Cyrillic capitals compare equal to lower case even where toLowerCase leaves
     * them.
     */
    public String lowerCase(String input)
    {
        buf = new StringBuffer(input.toLowerCase());
        k=0;
        int length = buf.length();
        char c;
        
        for(k=0; k<length; k++)
        {
            c = buf.charAt(k);
            if(c>=1040 && c<=1071)//А-Я
                c = (char)(c-1040+1072);
            else if(c==1025)//Ё
                c = (char)1105;
            buf.setCharAt(k, c);
        }
        return buf.toString();
        
    }
    
    /**
     * Only moves within cache and never reads, so at the first match nothing happens.
     */
    void moveUp()
    {
        if(current>0)
        {
            current--;
            fillForm();
        }
    }
    
    
    int index = current;
    
    String cell;
    void fillForm()
    {
        this.deleteAll();

        value = "";
        index = current;
        if(index<cache.size() && index>-1)
        {
            record = ((OneRecord)cache.elementAt(index)).data;
            for(int i=0; i<midlet.headers.size(); i++)
            {
                label = midlet.headers.elementAt(i).toString()+": ";
                cell = (String)record.elementAt(i);
                if(cell==null)
                    cell = "";

                // With skipEmptyField set, empty cells are left out, along with their labels.
                if(cell.length()>0 || !midlet.skipEmptyField)
                {
                    if(cell.startsWith("#"))
                    {
                        // A leading '#' marks an image path, so "#cat.png" loads
                        // "/pictures/cat.png". If loading fails, the field is left out.
                        cell = "/pictures/"+cell.substring(1);
                        try
                        {
                            append(new ImageItem(null, Image.createImage(cell), ImageItem.LAYOUT_LEFT, cell));
                            append(new StringItem("", midlet.fieldDelimiter));
                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                    else
                    {
                        cell = (cell+midlet.fieldDelimiter);
                        append(new StringItem(label, cell));
                    }
                }
            }//for

            setFormTitle(((OneRecord)cache.elementAt(index)).nn);
        }
    }
    
    
    public void setFormTitle(int nn)
    {
        this.setTitle( nn+"/"+rowCount+" "+caption);
    }

    void composeBlancForm()
    {
        // '*' stands in the title while there is no current record.
        this.setTitle( "*/"+rowCount+" "+caption);
        value = "";
        for(int i=0; i<midlet.headers.size(); i++)
        {
            label = midlet.headers.elementAt(i).toString();
            value += label+":"+midlet.fieldDelimiter;
        }
    }

    StringBuffer sb = new StringBuffer();
    char ch;
    int i;
    Reader reader = null;

    ByteArrayOutputStream scanBuffer = new ByteArrayOutputStream();
    /**
     * Returns the bytes up to and including the next ';' or '\n', decoded as UTF-8. The delimiter
     * is kept so callers can tell a record's last field by '\n'. It returns "" at the end of data,
     * dropping any bytes after the last delimiter. Both delimiter bytes never occur inside a
     * multibyte UTF-8 sequence, so checking single bytes finds only real delimiters.
     */
    String readNextField() throws IOException
    {
        String field = "";
        scanBuffer.reset();
        
        {
            i = decompressor.read();

            while(i>-1)
            {
                scanBuffer.write(i);
                ch = (char)i;
                if(ch=='\n' || ch==';')
                {
                    // a field is returned only when its delimiter has been read
                    try
                    {
                        field = new String(scanBuffer.toByteArray(), "UTF-8");
                    }
                    catch(Throwable t)
                    {
                        midlet.showErrorAlert("readNextField: "+t.toString());
                        t.printStackTrace();
                    }
                    break;
                }
                i = decompressor.read();
            }
        }

        return field;
    }
    
    Decompressor decompressor;
    /**
     * Restarts decoding from the start of the resource and takes the first row as the headers.
     * Each filter entry starts as "", which matches everything.
     */
    public void readHeaders() throws IOException
    {
        decompressor.resetData();

        String one = readNextField();

        midlet.headers = new Vector();
        while(one.length()>0)
        {
            midlet.headers.addElement(one.substring(0,one.length()-1));
            if(one.endsWith("\n"))//One record is read. It is a headers row
                break;

            one = readNextField();
        }
        
        midlet.filter = new Vector();
        for(i=0; i<midlet.headers.size(); i++)
            midlet.filter.addElement("");
    }

    /**
     * Restarts decoding and reads past the header row without rebuilding headers, so a new scan
     * can begin at the first data row.
     */
    public void skipHeaders() throws IOException
    {
        decompressor.resetData();

        String one = readNextField();

        while(one.length()>0)
        {
            if(one.endsWith("\n"))//One record is read. It is a headers row
                break;

            one = readNextField();
        }
    }


    /**
     * Makes the record exactly one value per header: missing fields become "" and extra fields are
     * dropped.
     */
    Vector copyRecord(Vector record)
    {
        copy = new Vector(midlet.headers.size());
        columnCount = midlet.headers.size();
        for(int i=0; i<columnCount; i++)
        {
            label = midlet.headers.elementAt(i).toString();
            if(i<record.size())
                value = record.elementAt(i).toString();
            else
                value = "";
            copy.addElement(value);
        }
        return copy;
    }

    String getHeader(int i)
    {
        if(midlet.headers.size()>i)
        {
            found = midlet.headers.elementAt(i);
            return found.toString();
        }
        
        return "?";
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == exit)
        {
            MiveNix.quitApp();
            
        }
        else if(command == help)
        {
            midlet.display.setCurrent(alert, this);
        }
        else if(command == down)
        {
            // The wait form is shown first. moveDown runs 123 ms later on the MIDlet's timer
            // thread, so the screen can update before a possibly long scan.
            midlet.display.setCurrent(midlet.waitForm);
            midlet.timer.schedule((new MoveDown(midlet)), 123);
        }

        else if(command == up)
        {
            moveUp();
        }
        else if(command == filter)
        {
            midlet.display.setCurrent(midlet.filterForm);
        }

    }

}
