/*
 * Keeps a block of text lines and lays it out as a box measured in 24-pixel tiles, then paints it
 * each frame through the graphics field. show or showAt must run first. They store the lines,
 * colours and mode, measure the widest line, and derive the tile grid and position that draw reads
 * later. draw paints a tiled frame only in mode 0, then the text, centred either in the box or in
 * a 480-pixel span. clear empties the stored lines, and draw then does nothing until the next
 * show.
 */
package app.game;

import image.Bitmap2;
import engine.Graphics;

public final class DialogBox {
    public Assets assets;
    /**
     * Must be assigned before draw, and before show or showAt with more than one line; no method
     * here assigns it.
     */
    public Graphics graphics;
    public String[] lines;
    public int lineCount;
    public int cols;
    public int rows;
    public int textWidth;
    public int boxWidth;
    public int x;
    public int y;
    /**
     * 0 draws the tiled frame behind the text; 1, set by showAt, draws the text alone.
     */
    public int mode;
    /**
     * Bit 1 centres the box and its text on screen; bit 4 turns on the closeTimer countdown in
     * draw.
     */
    public int flags;
    public int faceColor;
    public int edgeColor;
    public int closeTimer;
    public String[] animCacheStrings;

    public DialogBox() {
        this.flags = 0;
        this.mode = 0;
        this.x = 0;
        this.y = 0;
        this.faceColor = 0;
        this.edgeColor = 0;
        this.cols = 0;
        this.rows = 0;
        this.boxWidth = 0;
        this.textWidth = 0;
        this.lineCount = 0;
        this.closeTimer = 0;
        this.animCacheStrings = new String[4];
    }

    /**
     * Sizes the box with a two-tile margin on each side. Example: a widest line of 100 pixels and
     * 3 lines give cols 100/24+4 = 8 and rows 48/24+4 = 6, a 192 by 144 box, centred because flags
     * was just set to 1.
     */
    public final void show(String[] lines, int lineCount, int fg, int bg) {
        // A null array or a null first line leaves the previous content and layout untouched.
        if (lines == null || lines[0] == null) {
            return;
        }
        this.mode = 0;
        this.lineCount = lineCount;
        this.lines = lines;
        this.x = 0;
        this.y = 0;
        this.faceColor = fg;
        this.edgeColor = bg;
        this.flags = 1;
        this.textWidth = Graphics.textWidth(lines[0]);
        // Measuring stops at the first null line, so lines after it do not widen the box.
        for (int i = 1; i < lineCount && lines[i] != null; ++i) {
            if (this.textWidth < this.graphics.textWidth(lines[i])) {
                this.textWidth = this.graphics.textWidth(lines[i]);
            }
        }
        this.cols = this.textWidth / 24 + 4;
        this.rows = (lineCount << 4) / 24 + 4;
        this.boxWidth = this.cols * 24;
        final int boxHeight = this.rows * 24;
        if ((this.flags & 0x1) != 0x0) {
            this.x = Graphics.screenWidth - this.boxWidth >> 1;
            this.y = Graphics.screenHeight - boxHeight >> 1;
        }
    }

    /**
     * Places the text at the given y with x left at 0. flags is cleared, so the centring block
     * below does not run, and draw uses the 480-pixel text span. Rows here scale lineCount by 256
     * rather than 16: 2 lines give 512/24+2 = 23.
     */
    public final void showAt(String[] lines, int lineCount, int y, int fg, int bg) {
        if (lines == null || lines[0] == null) {
            return;
        }
        this.mode = 1;
        this.lineCount = lineCount;
        this.lines = lines;
        this.x = 0;
        this.y = y;
        this.faceColor = fg;
        this.edgeColor = bg;
        this.flags = 0;
        this.textWidth = Graphics.textWidth(lines[0]);
        for (int i = 1; i < lineCount && lines[i] != null; ++i) {
            if (this.textWidth < this.graphics.textWidth(lines[i])) {
                this.textWidth = this.graphics.textWidth(lines[i]);
            }
        }
        this.cols = this.textWidth / 24 + 2;
        this.rows = (lineCount << 8) / 24 + 2;
        this.boxWidth = this.cols * 24;
        final int boxHeight = this.rows * 24;
        if ((this.flags & 0x1) != 0x0) {
            this.x = Graphics.screenWidth - this.boxWidth >> 1;
            this.y = Graphics.screenHeight - boxHeight >> 1;
        }
    }

    /**
     * Nulls each slot of the stored array, which is the caller's own array because show keeps the
     * reference, then drops it. flags and mode keep their values; draw returns early because
     * lineCount is 0.
     */
    public final void clear() {
        if (this.lines == null) {
            return;
        }
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = null;
        }
        this.lines = null;
        this.lineCount = 0;
        this.animCacheStrings[0] = null;
        this.animCacheStrings[1] = null;
        this.animCacheStrings[2] = null;
        this.animCacheStrings[3] = null;
    }

    public final void draw() {
        if (this.lineCount <= 0 || this.lines == null) {
            return;
        }
        final int x = this.x;
        final int y = this.y;
        int textY;
        if (this.mode == 0) {
            // frame tiles: 0/2/6/8 corners, 1/7 top/bottom, 3/5 sides, 4 fill
            final Bitmap2 image = Assets.getImage(43);
            final int lastCol = this.cols - 1;
            final int lastRow = this.rows - 1;
            final int rightX = x + lastCol * 24;
            final int bottomY = y + lastRow * 24;
            this.graphics.drawFrame(image, 0, 24, 24, x, y);
            this.graphics.drawFrame(image, 2, 24, 24, rightX, y);
            this.graphics.drawFrame(image, 6, 24, 24, x, bottomY);
            this.graphics.drawFrame(image, 8, 24, 24, rightX, bottomY);
            final int innerX = x + 24;
            int tileX = innerX;
            for (int i = 1; i < lastCol; ++i, tileX += 24) {
                this.graphics.drawFrame(image, 1, 24, 24, tileX, y);
                this.graphics.drawFrame(image, 7, 24, 24, tileX, bottomY);
            }
            int sideY = y + 24;
            for (int j = 1; j < lastRow; ++j, sideY += 24) {
                this.graphics.drawFrame(image, 3, 24, 24, x, sideY);
                this.graphics.drawFrame(image, 5, 24, 24, rightX, sideY);
            }
            int rowY = y + 24;
            for (int k = 1; k < lastRow; ++k, rowY += 24) {
                int cellX = innerX;
                for (int l = 1; l < lastCol; ++l, cellX += 24) {
                    this.graphics.drawFrame(image, 4, 24, 24, cellX, rowY);
                }
            }
        }
        if ((this.flags & 0x1) != 0x0) {
            // Lines are centred vertically in a 320-pixel height whatever y is, 25 pixels apart: 3
            // lines start at (320-60)/2+15 = 145, then 170 and 195.
            textY = (320 - this.lineCount * 20 >> 1) + 15;
            for (int line = 0; line < this.lineCount; ++line) {
                // A null line ends draw at once, so the close countdown below is skipped for that
                // frame.
                if (this.lines[line] == null) {
                    return;
                }
                final String s = this.lines[line];
                this.graphics.drawText(s, x + (this.boxWidth - Graphics.textWidth(s) >> 1), textY, this.faceColor, this.edgeColor);
                textY += 25;
            }
        } else {
            // The same vertical centring, plus 20, is offset by the box's y here.
            int lineY = (320 - this.lineCount * 20 >> 1) + 20;
            for (int line = 0; line < this.lineCount; ++line) {
                if (this.lines[line] == null) {
                    return;
                }
                final String s2 = this.lines[line];
                this.graphics.drawText(s2, x + (480 - Graphics.textWidth(s2) >> 1), this.y + lineY, this.faceColor, this.edgeColor);
                lineY += 25;
            }
        }
        // Flag 4 closes the box automatically: closeTimer drops by one per draw, and the box
        // clears once it reads 0. Neither show nor showAt sets this flag.
        if ((this.flags & 0x4) != 0x0) {
            if (this.closeTimer == 0) {
                this.clear();
            } else {
                --this.closeTimer;
            }
        }
    }
}
