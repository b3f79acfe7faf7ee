/*
 * Acts as the MIDlet entry point and holds the state the screens share: labels, headers, filter,
 * field layout options, the display and one timer. startApp reads the labels first, because every
 * form's constructor looks up its captions through getLabel. It builds WaitForm before
 * RecordsView, whose constructor already updates the wait form's tick. RecordsView then reads the
 * headers that ShowFilter and ChooseSymbol need. readLabels and readFile parse UTF-8 text
 * resources through the same buffer and reader fields.
 */
package mivenix;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiveNix extends MIDlet
{
    static MiveNix instance;
    static StringBuffer errors = new StringBuffer();

    /**
     * Shown through Display.getDisplay(this), since this is also called before startApp sets
     * display.
     */
    public void showErrorAlert(String msg)
    {
        Alert alert = new Alert(null, msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }
    
    Hashtable labels;
    Vector filter;
    RecordsView recordsForm;
    ShowFilter filterForm;
    ChooseSymbol symbolForm;


    Vector headers;
    String fieldDelimiter;
    
    boolean skipEmptyField = false;
    
    Display display;
    /**
     * Runs every MoveDown, one after another, on its one thread; destroyApp cancels it.
     */
    Timer timer = new Timer();

    public MiveNix()
    {
        Display.getDisplay(this).setCurrent(new Splash());
        instance = this;
    }
    
    Object found;
    public void startApp()
    {
        // The platform calls startApp again on resume. Once every form is built, they are kept,
        // with the current record and the filter.
        if(symbolForm!=null)
            return;

        // steps records each stage reached, so the error alert shows where startApp stopped.
        // "0/1/2/3" means readLabels returned and Display.getDisplay threw.
        String steps = "0";
        try
        {
            steps += "/1"; currentEncoding  = System.getProperty("microedition.encoding");
            
            steps += "/2"; readLabels();
            steps += "/3"; display = Display.getDisplay(this);
            steps += "/4"; waitForm = new WaitForm(this);
            steps += "/5"; recordsForm = new RecordsView(this);
            steps += "/6"; filterForm = new ShowFilter(this);
            steps += "/7"; symbolForm = new ChooseSymbol(this);
            steps += "/8"; display.setCurrent(recordsForm);
            steps += "/9";
        }
        catch(Throwable t)
        {
            showErrorAlert(steps+"\nstartApp - "+t.toString());
        }
    }


    public static String currentEncoding = "?";
    public void readLabels()
    {
        labels = new Hashtable();

        // The resource holds one key=value pair per line. For example, "HelpLabel=Help\n" stores
        // "Help" under "HelpLabel".
        InputStream is =  this.getClass().getResourceAsStream("miveNix.txt");
        
        sb.delete(0, sb.length());
        try
        {
            reader = null;
            try
            {
                reader = new InputStreamReader(is, "UTF-8");
            }
            catch(UnsupportedEncodingException x)
            {
                // If the platform has no UTF-8 decoder, the device's own encoding from the system
                // property is used instead.
                reader = new InputStreamReader(is, currentEncoding);
            }

            String cKey = "?";
            String cValue = "?";
                
            code = reader.read();
            // Reading stops at the end of data, at a zero character, or when a read throws, since
            // code is preset to -1 before each read.
            while (code>0)
            {
                ch = (char)code;

                if(ch=='=')
                {
                    // Each '=' takes all text since the last '=' or newline as the key. A value
                    // that contains '=' therefore moves the key on.
                    cKey = sb.toString();
                    cValue = "?";
                    sb.delete(0, sb.length());
                }
                else if(ch=='\n')
                {
                    // A '\r' before the newline is not removed, so it stays at the end of the
                    // value.
                    cValue = sb.toString();
                    sb.delete(0, sb.length());

                    labels.put(cKey, cValue);

                    cKey = "?";
                    cValue = "?";
                }
                else
                {
                    sb.append(ch);
                }

                code = -1;
                try
                {
                    code = reader.read();
                }
                catch(Throwable x)
                {
                    System.out.println(x);
                }
            }//labels
            
            // Stores a last line that has no trailing newline. If the file ends with a newline,
            // this stores "" under the key "?".
            labels.put(cKey, sb.toString());

            reader.close();
        }
        catch(Throwable t)
        {
            showErrorAlert("readLabels: "+t.toString());
            t.printStackTrace();
        }
    }

    public void pauseApp()
    {
        System.gc();
    }

    public void destroyApp(boolean unconditional)
    {
        // Cancelling the timer drops any MoveDown still scheduled and ends its thread.
        timer.cancel();
    }

    /**
     * Static, so screens can quit without a reference to the MIDlet. It uses the instance set in
     * the constructor and must not be called twice, because instance is null afterward.
     */
    public static void quitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * A missing key gives "?" followed by the key, e.g. "?HelpLabel", so absent labels show on
     * screen instead of failing.
     */
    public String getLabel(String key)
    {
        found = labels.get(key);
        if(found==null)
            return "?"+key;
        
        return (String)found;
    }


    InputStream is;
    Reader reader;
    int code;
    char ch;
    StringBuffer sb = new StringBuffer("");
    /**
     * Returns the whole resource as text, or "?" if opening or reading throws before the text is
     * built.
     */
    public String readFile(String name)
    {
        String text = "?";

        try
        {
            is =  this.getClass().getResourceAsStream(name);
            
            try
            {
                reader = new InputStreamReader(is, "UTF-8");
            }
            catch(UnsupportedEncodingException x)
            {
                reader = new InputStreamReader(is, currentEncoding);
            }
            
            sb.delete(0, sb.length());
            
            code = reader.read();
            // The loop shares the fields sb, reader, code and ch with readLabels, so the two must
            // not run at the same time.
            while (code>0)
            {
                ch = (char)code;
                sb.append(ch);
                code = -1;
                try
                {
                    code = reader.read();
                }
                catch(Throwable x)
               {
                }
            }
            
            text = sb.toString();
            
            try
            {
               reader.close();
            }
            catch(Throwable x)
            {
               showErrorAlert(x.toString());
               x.printStackTrace();
            }
        }
        catch(Throwable t)
        {
            showErrorAlert("readFile: "+t.toString());
            t.printStackTrace();
        }
        
        return text;
    }

WaitForm waitForm;
}
