/*
 * Runs miveNix once in a headless MicroEmulator and tests it by firing the screens' own commands,
 * as a user would. start launches the host on a daemon thread with in-memory record storage and
 * waits until the records view is shown. All tests share the static midlet and view, so they run
 * in name order: each a-test starts from the position and filter the one before it left. The
 * b-tests call the decompressor, the label reader and copyRecord directly, and z9 runs last
 * because it ends the MIDlet.
 */
package mivenix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts miveNix once in MicroEmulator, as its host does, and drives each job with the screens' own commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiveNixTest
{
    static MiveNix midlet;
    static RecordsView view;

    @BeforeClass
    public static void start()
    {
        // The system class loader makes the MIDlet use the same classes this test references, so
        // MiveNix.instance here is the running MIDlet's field.
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "mivenix.MiveNix"}));
        // A daemon thread lets the JVM exit when the tests finish, even though the emulator loop
        // never returns.
        host.setDaemon(true);
        host.start();
        // All three conditions are needed, because instance is set before startApp has built and
        // shown recordsForm.
        waitUntil(() -> MiveNix.instance != null && MiveNix.instance.recordsForm != null
                && MiveNix.instance.display.getCurrent() == MiveNix.instance.recordsForm);
        midlet = MiveNix.instance;
        view = midlet.recordsForm;
    }

    static void waitUntil(BooleanSupplier condition)
    {
        // The 10-second limit is checked between 10 ms sleeps, so a screen that never appears
        // fails the test with "timed out" instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch(InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void shows(Displayable screen)
    {
        waitUntil(() -> midlet.display.getCurrent() == screen);
    }

    /**
     * Fires a command that runs MoveDown and waits until fillForm has rebuilt the form and the
     * records view is shown again; the wait form is shown from the command until then.
     */
    static void move(Displayable screen, Command command, String title)
    {
        Item first = firstItem();
        ((CommandListener)screen).commandAction(command, screen);
        // fillForm replaces the items, so a new first item marks a rebuild. The current screen is
        // checked too, because the wait form is shown until the view returns.
        waitUntil(() -> firstItem() != first && midlet.display.getCurrent() == view);
        assertEquals(title, view.getTitle());
    }

    static Item firstItem()
    {
        // Returns null when the form is empty, as after a filter that matches nothing.
        return view.size() > 0 ? view.get(0) : null;
    }

    static String text(int item)
    {
        // Fails with a ClassCastException on the picture item at index 4, which is an ImageItem.
        return ((StringItem)view.get(item)).getText();
    }

    /** Applies the filter with one text per column, as typed in the filter form. */
    static void filter(String title, String... columns)
    {
        // Fields past the given texts are cleared, so each call replaces the whole filter;
        // filter("1/8 Goods") with no texts removes it and returns to record 1.
        for(int i = 0; i < midlet.filterForm.size(); i++)
            ((TextField)midlet.filterForm.get(i)).setString(i < columns.length ? columns[i] : "");
        move(midlet.filterForm, midlet.filterForm.ok, title);
    }

    @Test
    public void a1StartShowsTheFirstRecordWithEveryHeader()
    {
        // Holds only on a fresh start, which is why a1 sorts first.
        assertEquals("1/8 Goods", view.getTitle());
        String[] labels = {"Name: ", "Price: ", "Country: ", "Notes: ", "Picture: "};
        assertEquals(labels.length, view.size());
        for(int i = 0; i < labels.length; i++)
            assertEquals(labels[i], view.get(i).getLabel());
        assertEquals("Green Tea\n", text(0));
        assertEquals("Next", view.down.getLabel());
    }

    @Test
    public void a2NextStopsAtTheLastRecordAndBackReturns()
    {
        filter("1/8 Goods");
        for(int n = 2; n <= 8; n++)
        {
            move(view, view.down, n + "/8 Goods");
        }
        assertEquals("Green Coffee\n", text(0));
        // At record 8 the title stays 8/8, yet the form is still rebuilt, so move can wait for it.
        move(view, view.down, "8/8 Goods");

        // Back is asserted at once without waiting, so the test expects up to update the view
        // before commandAction returns.
        view.commandAction(view.up, view);
        assertEquals("7/8 Goods", view.getTitle());
        assertEquals("Мёд Гречишный\n", text(0));
    }

    @Test
    public void a3FilterKeepsMatchingRecordsNumberedByTheirPlace()
    {
        view.commandAction(view.filter, view);
        shows(midlet.filterForm);
        assertEquals("Filter", midlet.filterForm.getTitle());

        // Matching ignores case. Records 2 and 8 both contain coffee, so Next jumps from 2
        // straight to 8.
        filter("2/8 Goods", "COFFEE");
        move(view, view.down, "8/8 Goods");

        // Texts in several columns must all match. Record 3 is the only match, so Next stays on
        // 3/8.
        filter("3/8 Goods", "ЧЁРНЫЙ", "", "россия");
        move(view, view.down, "3/8 Goods");

        // With no match the position shows as "*" and the form is left empty, although "tea" alone
        // matches record 1.
        filter("*/8 Goods", "tea", "", "", "no such note");
        assertEquals(0, view.size());

        midlet.filterForm.commandAction(midlet.filterForm.cancel, midlet.filterForm);
        shows(view);
    }

    @Test
    public void a4SymbolIsAppendedToTheChosenColumnsFilter()
    {
        ChooseSymbol symbols = midlet.symbolForm;
        midlet.filterForm.commandAction(midlet.filterForm.choose, midlet.filterForm);
        shows(symbols);
        String[] expected = {"-", ".", "ё", "№"};
        assertEquals(expected.length, symbols.size());
        for(int i = 0; i < expected.length; i++)
            assertEquals(expected[i], symbols.getString(i));

        TextField name = (TextField)midlet.filterForm.get(0), notes = (TextField)midlet.filterForm.get(3);
        String nameBefore = name.getString();
        notes.setString("м");
        // Picks "ё". The command's label "Notes" names the column whose field receives it, which
        // is why the Name field stays unchanged.
        symbols.setSelectedIndex(2, true);
        symbols.commandAction(new Command("Notes", Command.OK, 2), symbols);
        shows(midlet.filterForm);
        assertEquals("мё", notes.getString());
        assertEquals(nameBefore, name.getString());

        midlet.filterForm.commandAction(midlet.filterForm.choose, midlet.filterForm);
        shows(symbols);
        symbols.commandAction(symbols.cancel, symbols);
        shows(midlet.filterForm);
        // "мё" in Notes first matches record 7.
        filter("7/8 Goods", "", "", "", "мё");
    }

    @Test
    public void a5HelpShowsTheHelpTextAndVersion()
    {
        view.commandAction(view.help, view);
        shows(view.alert);
        assertTrue(view.alert.getString().startsWith("miveNix shows the shop's goods"));
        assertTrue(view.alert.getString().contains("Powered by miveNix v1.2.14"));
        // The alert stays up until another screen is set, so the view is restored for later tests.
        midlet.display.setCurrent(view);
        shows(view);
    }

    @Test
    public void a6PictureCellIsShownAsAnImage()
    {
        filter("2/8 Goods", "Arabica");
        // The picture cell's path becomes the alt text, and the image is loaded from that path.
        ImageItem picture = (ImageItem)view.get(4);
        assertEquals("/pictures/coffee.png", picture.getAltText());
        assertNotNull(picture.getImage());
    }

    @Test
    public void a7InsertEmptyLineAndHideEmptyFieldsChangeTheForm()
    {
        // The labels are set before constructing a new RecordsView, which reads them. With both
        // set to yes, an empty field is dropped (4 items) and each value ends in "\n\n".
        midlet.labels.put("InsertEmptyLine", "yes");
        midlet.labels.put("HideEmptyFields", "yes");
        try
        {
            RecordsView other = new RecordsView(midlet);
            assertEquals("1/8 Goods", other.getTitle());
            assertEquals(4, other.size());
            assertEquals("Green Tea\n\n", ((StringItem)other.get(0)).getText());
        }
        finally
        {
            // Restores the labels and the two MiveNix fields, so later forms use one "\n" and show
            // empty fields.
            midlet.labels.put("InsertEmptyLine", "no");
            midlet.labels.put("HideEmptyFields", "no");
            midlet.fieldDelimiter = "\n";
            midlet.skipEmptyField = false;
        }
    }

    @Test
    public void a8CaughtFailureShowsAnErrorAlert() throws Exception
    {
        // The resource is missing, so read returns -1 and shows an ERROR alert with FOREVER
        // timeout, whose text starts with the method name and the exception.
        Decompressor missing = new Decompressor(midlet, "missing.properties");
        missing.resetData();
        assertEquals(-1, missing.read());
        waitUntil(() -> midlet.display.getCurrent() instanceof Alert);
        Alert alert = (Alert)midlet.display.getCurrent();
        assertEquals(AlertType.ERROR, alert.getType());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        assertTrue(alert.getString().startsWith("read: java.lang.NullPointerException"));
        midlet.display.setCurrent(view);
        shows(view);
    }

    @Test
    public void a9PauseAndResumeKeepThePositionAndTheFilter() throws Exception
    {
        filter("2/8 Goods", "COFFEE");
        move(view, view.down, "8/8 Goods");
        // Calls the lifecycle methods as the host would. The second startApp keeps the existing
        // view, its position and the filter texts.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(view, midlet.recordsForm);
        assertEquals("8/8 Goods", view.getTitle());
        assertEquals("COFFEE", ((TextField)midlet.filterForm.get(0)).getString());
        shows(view);
    }

    @Test
    public void b1DecompressorExpandsRawAndLinkTokensAcrossTheBufferShift() throws Exception
    {
        // raw "a", 0xFF, "c", then a link of length 3 at distance 3, then raw "d"
        assertArrayEquals(new byte[]{'a', (byte)0xFF, 'c', 'a', (byte)0xFF, 'c', 'd'},
                expand(new byte[]{0x20, 'a', (byte)0xFF, 'c', (byte)0xA0, 3, 0x00, 'd'}));

        // 4096 raw bytes, then links of length 8 at the largest distance, 4095, up to 10000 bytes,
        // so that the links read back across the shift at 8184 bytes, one of them right after it
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] expected = new byte[10000];
        for(int p = 0; p < 4096; p += 8)
        {
            // 0x70 is a header for 8 raw bytes: as 0x20 gives 3, the count is the high nibble plus
            // 1.
            packed.write(0x70);
            for(int k = p; k < p + 8; k++)
                packed.write(expected[k] = (byte)('a' + (k * 7 + k / 26) % 26));
        }
        for(int p = 4096; p < 10000; p += 8)
        {
            // A set top bit marks a link. Its length is the low three bits of the high nibble plus
            // 1 (0xF gives 8, 0xA gives 3). The low nibble and the next byte form the distance,
            // here 15 and 255, giving 4095.
            packed.write(0xF0 | 4095 >> 8);
            packed.write(4095 & 255);
            // Source and target never overlap, since 8 is far below 4095.
            System.arraycopy(expected, p - 4095, expected, p, 8);
        }
        assertArrayEquals(expected, expand(packed.toByteArray()));
    }

    static byte[] expand(byte[] packed) throws Exception
    {
        Decompressor decompressor = new Decompressor(midlet, "0.properties");
        // The stream is replaced after construction, so the name passed to the constructor only
        // has to be accepted.
        decompressor.is = new ByteArrayInputStream(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int b = decompressor.read(); b != -1; b = decompressor.read())
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void b2ReadLabelsTakesTheTextSinceTheLastEqualsSignAsKey() throws Exception
    {
        // Made on a thread of its own, so it gets a MIDlet context of its own; its constructor
        // sets MiveNix.instance, which is then pointed back at the running MIDlet.
        MiveNix[] file = new MiveNix[1];
        Thread other = new Thread(() -> file[0] = new mivenix.labels.LabelFile());
        other.start();
        other.join();
        MiveNix.instance = midlet;
        // The expected values show that a trailing carriage return is kept in a value ("1\r").
        file[0].readLabels();
        assertEquals("c", file[0].getLabel("b"));
        assertEquals("?a", file[0].getLabel("a"));
        assertEquals("1\r", file[0].getLabel("x"));
        assertEquals("line", file[0].getLabel("last"));
    }

    @Test
    public void b3CopyRecordPadsAShortRecordAndTrimsALongOne()
    {
        Vector record = new Vector();
        record.addElement("Sugar");
        record.addElement("40");
        // A two-field record is padded with empty strings to five columns, and a six-field one is
        // cut back to five.
        assertEquals(java.util.Arrays.asList("Sugar", "40", "", "", ""), view.copyRecord(record));
        for(int i = 0; i < 4; i++)
            record.addElement("x");
        assertEquals(5, view.copyRecord(record).size());
    }

    @Test
    public void z9ExitEndsTheMidlet()
    {
        // exit clears MiveNix.instance before it returns, while the emulator switches away from
        // the MIDlet only later, hence the wait.
        view.commandAction(view.exit, view);
        assertNull(MiveNix.instance);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
