import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Loading screen that shows localized text lines read from a resource file.
public final class SplashCanvas2 extends Canvas
{
    int state = 1;
    InputStream textStream;
    byte[] textBytes;
    StringBuffer text;
    String[] lines = new String[100];

    public SplashCanvas2() {
        this.setFullScreenMode(true);
        Runtime.getRuntime();
        try {
            // Resource name is "/text" plus the current language code plus ".txt", so each
            // language needs its own file.
            this.textStream = this.getClass().getResourceAsStream(new StringBuffer().append("/text").append(Jeep.getInstance().languageCodes[Jeep.getInstance().languageIndex]).append(".txt").toString());
            // The buffer is sized from available() and filled by a single read, so the whole file
            // is expected to arrive at once.
            this.textBytes = new byte[this.textStream.available()];
            this.textStream.read(this.textBytes);
            this.textStream.close();
            this.text = new StringBuffer(new String(this.textBytes, "UTF-8"));
            int n = 1;
            int n2 = 0;
            char[] chars = null;
            int n3 = 1;
            // This value is overwritten by the first loop pass, which also writes lines[0].
            this.lines[0] = new StringBuffer().append("").append(this.text.charAt(1)).toString();
            // Lines 1..45 start as empty strings, so a short file leaves blanks rather than nulls
            // for paint to draw.
            for (int n4 = 1; n4 < 46; ++n4) {
                this.lines[n4] = "";
            }
            // Split the text into lines, dropping the character before each line break
            while (n != this.text.length() && n2 != 46) {
                while (this.text.charAt(n) != '\n' && n != this.text.length() - 1) {
                    ++n;
                }
                // The length leaves out the character just before each '\n'. With n3=1 and '\n' at
                // 6, characters 1..4 are copied, giving a length of 4.
                chars = new char[n - n3 - 1];
                this.text.getChars(n3, n - 1, chars, 0);
                this.lines[n2] = new String(chars);
                ++n2;
                // The next line starts just past the '\n'.
                n3 = ++n;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    int frameCount;

    protected final void paint(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (Jeep.getInstance().musicPlaying) {
            graphics.setFont(Font.getFont(32, 1, 0));
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(32, 1, 16));
            // savedData[7] (default 2) picks which of lines 25..27 is shown; any other value shows
            // none of them.
            if (SaveStore.getInstance().savedData[7] == 2) {
                graphics.drawString(this.lines[25], this.getWidth() / 2, 97, 17);
            }
            if (SaveStore.getInstance().savedData[7] == 1) {
                graphics.drawString(this.lines[26], this.getWidth() / 2, 97, 17);
            }
            if (SaveStore.getInstance().savedData[7] == 0) {
                graphics.drawString(this.lines[27], this.getWidth() / 2, 97, 17);
            }
            graphics.setFont(Font.getFont(32, 1, 8));
            graphics.drawString(new StringBuffer().append(this.lines[24]).append("...").toString(), this.getWidth() / 2, 123, 17);
        }
        else {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(32, 1, 16));
            graphics.drawString(this.lines[1], this.getWidth() / 2, 97, 17);
            graphics.setFont(Font.getFont(32, 1, 8));
            graphics.drawString(new StringBuffer().append(this.lines[24]).append("...").toString(), this.getWidth() / 2, 123, 17);
        }
        ++this.frameCount;
        // State rises by one per paint. Starting from 1, the second paint may resume a race and
        // the third starts one.
        if (this.state == 3) {
            Jeep.getInstance().startRace();
        }
        if (Jeep.getInstance().inRace && this.state >= 2) {
            Jeep.getInstance().resumeRace();
        }
        if (this.state > 0) {
            ++this.state;
        }
    }

    public final void keyPressed(final int n) {
        // Any of these keys sets the state back to 1, which restarts the frame countdown.
        if (n == -26 || n == 53 || n == -5 || n == -7) {
            this.state = 1;
        }
    }
}
