/*
 * Serves as the MIDlet entry point and a static helper hub for the game's resources, text and
 * saves. The constructor calls initialize, which stores the MIDlet in sMain, loads the fonts and
 * builds charMap, so the property, resource and text helpers need it to have run first. The
 * lifecycle callbacks hand off to the static startGame, pauseGame and shutdown. drawTextWidth maps
 * each text byte through charMap to a glyph and both measures and draws it, and breakLine and
 * wrapInto use it to wrap text to a pixel width. saveProgress and loadProgress store three ints
 * followed by the Board's data in the single record of the store "rms_data".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import vAdEngine.VservInterface;

public final class GameMidlet extends MIDlet implements VservInterface
{

    public GameMidlet()
    {
        initialize(this);
    }

    /**
     * Copies the lines from wrapInto into an array, where i is the maximum line width in pixels.
     */
    public static final String[] wrapText(String s, int i)
    {
        Vector vector = wrapInto(new Vector(), s, i);
        String lines[] = new String[vector.size()];
        for(int j = 0; j < lines.length; j++)
            lines[j] = (String)vector.elementAt(j);

        return lines;
    }

    public static final Vector wrapInto(Vector vector, String s, int i)
    {
        int j = 0;
        // Each pass skips leading spaces, takes a window of at most 30 characters and lets
        // breakLine cut it to width i, so one window gives at most one line.
        do
        {
            // skip leading spaces of every line
            for(; j < s.length() && s.charAt(j) == ' '; j++);
            int k = Math.min(s.length(), j + 30);
            // Cleared before each window because breakLine only sets the flag when it finds a
            // newline in that window.
            newlineFlag = false;
            String s1 = breakLine(new String(s.substring(j, k)), i);
            // The extra 1 steps over the newline that ended the line, so it is not read again. For
            // "ab\ncd", breakLine returns "ab" with the flag set, j becomes 3, and the next pass
            // starts at "cd".
            j += s1.length() + (newlineFlag ? 1 : 0);
            vector.addElement(s1.trim());
        } while(j < s.length());
        return vector;
    }

    public final void constructorMainApp()
    {
    }

    protected final void destroyApp(boolean flag)
    {
        shutdown();
    }

    public static final void deleteStore(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception) { }
    }

    public static final void shutdown()
    {
        // Drops the cache and disposes the screen before clearing it, then notifies the platform
        // that the MIDlet is destroyed.
        if(fontCache != null)
            fontCache = null;
        if(currentScreen != null)
            currentScreen.dispose();
        currentScreen = null;
        Display.getDisplay(sMain).setCurrent(currentScreen);
        sMain.notifyDestroyed();
    }

    public static final void clearCaches()
    {
        // The three arrays are parallel: cacheNames[j], cacheKeys[j] and fonts[j] together make up
        // one entry.
        cacheNames = new String[0];
        fonts = new BitmapFont[0];
        cacheKeys = new int[0];
        System.gc();
    }

    public static final BitmapFont findFont(String s, int i)
    {
        // Linear search that needs both the key and the name to match. Returns null when nothing
        // matches.
        for(int j = 0; j < cacheNames.length; j++)
            if(i == cacheKeys[j] && 0 == s.compareTo(cacheNames[j]))
                return fonts[j];

        return null;
    }

    public static final Image getImage(String s, int i, int j)
    {
        // Builds a new BitmapFont on every call without looking in the cache.
        BitmapFont font = new BitmapFont(i, s);
        return font.createImage(j);
    }

    public static final int readAppInt(String s, int i)
    {
        // Returns the default when the application property is missing, empty or not a number,
        // because parse errors are caught.
        try
        {
            String s1 = sMain.getAppProperty(s);
            if(s1 == null || s1.length() <= 0)
                return i;
            else
                return Integer.parseInt(s1);
        }
        catch(Exception exception)
        {
            return i;
        }
    }

    public static final int randomInt(int i)
    {
        // Returns 0 when i is 0, which avoids a division by zero.
        return i != 0 ? Math.abs(random.nextInt()) % i : 0;
    }

    public static final InputStream getResourceStream(String s)
    {
        return sMain.getClass().getResourceAsStream(s);
    }

    public static final int getDisplayHeight()
    {
        // A value of 0 means the property has not been read yet. Without a property the height
        // defaults to 208 and the width to 176.
        if(displayHeight == 0)
            displayHeight = readAppInt("Device-Display-Height", 208);
        return displayHeight;
    }

    public static final int getDisplayWidth()
    {
        if(displayWidth == 0)
            displayWidth = readAppInt("Device-Display-Width", 176);
        return displayWidth;
    }

    public static final void resizeCaches(int i)
    {
        // Grows each array to i+1 entries and copies the first i, which requires that the arrays
        // already hold at least i entries. With two entries, resizeCaches(2) leaves an empty slot
        // 2 for the caller to fill.
        BitmapFont newFonts[] = new BitmapFont[i + 1];
        String newNames[] = new String[i + 1];
        System.arraycopy(cacheNames, 0, newNames, 0, i);
        System.arraycopy(fonts, 0, newFonts, 0, i);
        int newKeys[] = new int[i + 1];
        System.arraycopy(cacheKeys, 0, newKeys, 0, i);
        cacheNames = newNames;
        fonts = newFonts;
        cacheKeys = newKeys;
    }

    public final void startMainApp()
    {
    }

    public static final void initialize(MIDlet app)
    {
        sMain = app;
        activeFont = BitmapFont.load("/k13.hex");
        defaultFont = activeFont;
        // Loads the same font file a second time with mode 512, to be used for highlighted labels.
        highlightFont = BitmapFont.loadWithMode("/k13.hex", 512);
        // text segment 20 lists the glyph order of the font
        String s = readText(20);
        for(int i = 0; i < s.length(); i++)
        {
            // The character at position i in the segment gets glyph index i. The byte cast means
            // the segment should hold characters below 128, to fit the 128-entry map.
            byte ch = (byte)s.charAt(i);
            charMap[ch] = (byte)i;
        }

    }

    public static final void loadProgress()
    {
        try
        {
            // Reads the fields in the same order saveProgress writes them. A missing record comes
            // back as an empty array, the first readInt fails, and the catch block resets
            // everything to a fresh game.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(readRecord("rms_data")));
            unlockedLevel = input.readInt();
            progressMark = input.readInt();
            currentLevel = input.readInt();
            Board.getBoard().load(input);
        }
        catch(Exception exception)
        {
            unlockedLevel = 1;
            progressMark = 0;
            currentLevel = 1;
            Board.getBoard().reset();
        }
    }

    public static final void drawLeftLabel(Graphics g, String s, int i, int j)
    {
        // The highlight font is active only while this label is drawn, and the default font is
        // restored right after.
        if(currentScreen.highlightActive && currentScreen.leftHighlighted)
            activeFont = highlightFont;
        // The touch bounds reach 26 pixels left of and above the text, and are lineHeight + 27
        // pixels tall.
        currentScreen.setLeftBounds(i, j - 26, drawTextWidth(g, s, i, j) + 26, GameScreen.lineHeight + 26 + 1);
        activeFont = defaultFont;
    }

    public static final void drawRightLabel(Graphics g, String s, int i, int j)
    {
        if(currentScreen.highlightActive && currentScreen.rightHighlighted)
            activeFont = highlightFont;
        // Here the 26-pixel padding reaches to the left of x, which fits a label anchored at the
        // right side.
        currentScreen.setRightBounds(i - 26, j - 26, drawTextWidth(g, s, i, j) + 26, GameScreen.lineHeight + 26 + 1);
        activeFont = defaultFont;
    }

    public static final int drawTextWidth(Graphics g, String s, int i, int j)
    {
        // Draws only when g is not null, so passing null just measures. The return value is the
        // width in pixels either way.
        byte text[] = s.getBytes();
        int k = i;
        // x == 10000 centres the text horizontally
        if(i == 10000)
            k = getDisplayWidth() - drawTextWidth(null, s, 0, 0) >> 1;
        int l = k;
        for(int i1 = 0; i1 < text.length; i1++)
            if(text[i1] != 32)
            {
                byte glyph = charMap[text[i1]];
                if(g != null)
                    activeFont.drawChar(g, glyph, l, j);
                // Two glyphs 5 and 6 wide with zero offsets and charSpacing -1 measure 5-1+6 = 10.
                // No spacing is added after the last glyph.
                l += activeFont.charWidths[glyph] + activeFont.getCharOffset(glyph);
                if(i1 + 1 < text.length)
                    l += charSpacing;
            } else
            {
                // A space (byte 32) adds spaceWidth and no inter-glyph spacing.
                l += spaceWidth;
            }

        return l - k;
    }

    public static final byte[] readResource(String s, boolean flag)
    {
        try
        {
            InputStream input = getResourceStream(s);
            int i;
            if(flag)
            {
                // In this mode the first byte counts three-byte units, and 0 stands for 256 units
                // (768 bytes).
                i = input.read() * 3;
                if(i == 0)
                    i = 768;
            } else
            {
                // A little-endian 16-bit length: bytes 0x10 then 0x02 give 0x0210 = 528.
                i = (input.read() & 0xff) | input.read() << 8;
            }
            byte data[] = new byte[i];
            BitmapFont.readFully(input, data);
            input.close();
            return data;
        }
        catch(Exception exception)
        {
            // Any failure, such as a missing resource, returns null.
            return null;
        }
    }

    public static final byte[] readCompressedResource(String s)
    {
        return readResource(s, true);
    }

    public static final byte[] readRecord(String s)
    {
        byte data[] = new byte[0];
        try
        {
            // Opens without creating the store. If the store is missing or empty, the empty array
            // is returned.
            RecordStore store = RecordStore.openRecordStore(s, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if(records.hasNextElement())
                data = store.getRecord(records.nextRecordId());
            store.closeRecordStore();
        }
        catch(Exception exception) { }
        return data;
    }

    public static final byte[] readDataFile()
    {
        try
        {
            InputStream input = getResourceStream("/k45.hex");
            // The length prefix is a single byte, so at most 255 data bytes are read.
            byte data[] = new byte[input.read()];
            BitmapFont.readFully(input, data);
            input.close();
            return data;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static final String readSegment(int i, String s)
    {
        try
        {
            InputStream input = getResourceStream(s);
            String s1 = "";
            // Segments are separated by ';' and each byte is taken as one character. For "a;bc;d"
            // with i = 1, 'a' is skipped, the first ';' makes i 0, "bc" is collected, and the
            // second ';' makes i -1 and stops. An index past the last segment gives "".
            for(int j = input.read(); j >= 0; j = input.read())
            {
                if((char)j == ';')
                {
                    if(--i < 0)
                        break;
                    continue;
                }
                if(i == 0 && (char)j != '\r')
                    s1 = s1 + (char)j;
            }

            input.close();
            System.gc();
            return s1;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static final String readText(int i)
    {
        // textPath, when set, replaces the default text file.
        String s = ((textPath == null) ? "/k44.hex" : textPath);
        return readSegment(i, s);
    }

    public final void resumeMainApp()
    {
        if(currentScreen.adHandler != null)
            currentScreen.adHandler.restoreDisplay(sMain);
    }

    public static final String breakLine(String s, int i)
    {
        // Text after the first newline is dropped here, and the flag tells wrapInto to skip that
        // newline.
        int j = s.indexOf("\n");
        if(j >= 0)
        {
            newlineFlag = true;
            s = s.substring(0, j);
        }
        // Removes characters from the end until the text ends in a space, has one character left,
        // or has no space after its first character. The text breaks at a word boundary when it
        // can, and otherwise one character at a time.
        while(drawTextWidth(null, s, 0, 0) > i) 
            do
            {
                // Once the text is shortened, the newline no longer ends the kept text, so the
                // flag is cleared.
                newlineFlag = false;
                s = s.substring(0, s.length() - 1);
            } while(!s.endsWith(" ") && s.length() > 1 && s.indexOf(" ") > 0);
        return s;
    }

    public static final void saveProgress()
    {
        // Keeps currentLevel between unlockedLevel and levelCount+1 before it is saved. Write
        // failures are ignored.
        currentLevel = Math.max(currentLevel, unlockedLevel);
        currentLevel = Math.min(currentLevel, GameCanvas.levelCount + 1);
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt(unlockedLevel);
            output.writeInt(progressMark);
            output.writeInt(currentLevel);
            Board.getBoard().save(output);
            writeRecord("rms_data", buffer.toByteArray());
        }
        catch(Exception exception) { }
    }

    protected final void pauseApp()
    {
        pauseGame();
    }

    public static final void pauseGame()
    {
        // Sets the flag even when no screen exists yet.
        paused = true;
        if(currentScreen != null)
            currentScreen.state = 3;
    }

    public static final void refreshMenu()
    {
        if(currentScreen.adHandler != null)
            currentScreen.adHandler.initAds(sMain);
    }

    protected final void startApp()
    {
        startGame();
    }

    public static final void startGame()
    {
        // Only the first start creates the canvas, loading progress before start() so the screen
        // begins from saved data. Later startApp calls pause the game instead.
        if(firstStart)
        {
            firstStart = false;
            currentScreen = new GameCanvas(1);
            loadProgress();
            currentScreen.start();
            Display.getDisplay(sMain).setCurrent(currentScreen);
        } else
        {
            pauseGame();
        }
    }

    public static final void writeRecord(String s, byte data[])
    {
        try
        {
            // Deleting first leaves exactly one record, the one readRecord returns. A failed
            // delete of a store that does not exist is ignored.
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception) { }
        try
        {
            RecordStore store = RecordStore.openRecordStore(s, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception exception1) { }
    }

    public static String resourcePrefix = "/k";

    public static boolean exiting = false;

    /**
     * Maps an ASCII code to a glyph index and is filled in by initialize.
     */
    public static byte charMap[] = new byte[128];

    public static int spaceWidth = 6;

    /**
     * A negative value pulls neighbouring glyphs one pixel closer.
     */
    public static int charSpacing = -1;

    /**
     * Carries breakLine's newline result back to wrapInto.
     */
    public static boolean newlineFlag;

    public static int cacheKeys[] = new int[0];

    public static int progressMark = 0;

    public static Cache fontCache;

    public static BitmapFont fonts[] = new BitmapFont[0];

    public static Random random = new Random();
    public static int languageCount = 1;
    public static String textPath = null;
    public static int unlockedLevel = 1;
    public static MIDlet sMain;
    public static String cacheNames[] = new String[0];
    public static GameCanvas currentScreen;
    public static boolean paused = false;
    public static BitmapFont activeFont;
    public static BitmapFont highlightFont;
    public static BitmapFont defaultFont;
    public static int displayHeight = 0;
    public static int displayWidth = 0;
    public static boolean firstStart = true;
    public static int currentLevel = 1;
}
