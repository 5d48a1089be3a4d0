/*
 * Shows a loading screen: the constructor reads a UTF-8 text resource picked by the current
 * language code and splits it into up to 46 lines, and paint draws some of those lines on black.
 * Each paint call advances state, so painting drives the next step: from state 2 a race already
 * running is resumed, and at state 3 a race is started. Key presses put state back to 1, so the
 * count starts over.
 */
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
        try {
            this.textStream = this.getClass().getResourceAsStream("/text" + Jeep.getInstance().languageCodes[Jeep.getInstance().languageIndex] + ".txt");
            // The buffer is sized from available() and filled by one read call.
            this.textBytes = new byte[this.textStream.available()];
            this.textStream.read(this.textBytes);
            this.textStream.close();
            this.text = new StringBuffer(new String(this.textBytes, "UTF-8"));
            int lineEnd = 1;
            int line = 0;
            char[] chars = null;
            int lineStart = 1;
            this.lines[0] = "" + this.text.charAt(1);
            for (int i = 1; i < 46; ++i) {
                this.lines[i] = "";
            }
            // Split the text into lines, dropping the character before each line break
            while (lineEnd != this.text.length() && line != 46) {
                // Stops at the next '\n', or at the last character if no '\n' follows.
                while (this.text.charAt(lineEnd) != '\n' && lineEnd != this.text.length() - 1) {
                    ++lineEnd;
                }
                // The length leaves out the character just before each '\n'. With lineStart=1 and
                // '\n' at 6, characters 1..4 are copied, giving a length of 4.
                chars = new char[lineEnd - lineStart - 1];
                this.text.getChars(lineStart, lineEnd - 1, chars, 0);
                this.lines[line] = new String(chars);
                ++line;
                // Moves past the '\n', so the next line starts just after it.
                lineStart = ++lineEnd;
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
        if (Jeep.getInstance().careerMode) {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            if (SaveStore.getInstance().savedData[7] == 2) {
                graphics.drawString(this.lines[25], this.getWidth() / 2, 97, Graphics.TOP | Graphics.HCENTER);
            }
            if (SaveStore.getInstance().savedData[7] == 1) {
                graphics.drawString(this.lines[26], this.getWidth() / 2, 97, Graphics.TOP | Graphics.HCENTER);
            }
            if (SaveStore.getInstance().savedData[7] == 0) {
                graphics.drawString(this.lines[27], this.getWidth() / 2, 97, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString(this.lines[24] + "...", this.getWidth() / 2, 123, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString(this.lines[1], this.getWidth() / 2, 97, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString(this.lines[24] + "...", this.getWidth() / 2, 123, Graphics.TOP | Graphics.HCENTER);
        }
        ++this.frameCount;
        if (this.state == 3) {
            Jeep.getInstance().startRace();
        }
        if (Jeep.getInstance().inRace && this.state >= 2) {
            Jeep.getInstance().resumeRace();
        }
        // Starting at 1, the first paint makes state 2, the second paint resumes a running race
        // and makes it 3, and the third paint starts the race.
        if (this.state > 0) {
            ++this.state;
        }
    }

    public final void keyPressed(final int keyCode) {
        // These key codes put state back to 1, which delays the race start by the paints counted
        // again.
        if (keyCode == -26 || keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -7) {
            this.state = 1;
        }
    }
}
