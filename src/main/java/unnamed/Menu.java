/*
 * Grid menu that draws text labels, or icon cells cut from one sprite sheet, and moves a selection
 * through them with direction keys. Both constructors go through initialize, which sizes cells
 * from GameCanvas.font, so that font must exist first. paint is called once per frame: it counts
 * frames in openFrame, animates the surrounding frame opening, then draws cells, highlight and
 * scroll markers. handleInput ignores keys until paint has run enough frames to push openFrame
 * past 5. It reports each confirm or move to EfMidlet.instance.onMenuSelect, and the static
 * focusedMenu decides which menu draws its selection highlight.
 */
package unnamed;

import com.fenroto.client.EfMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {

    int n = 5;

    /**
     * Shared by all menus: focus() sets it, and paint draws selection highlights only for the menu
     * stored here.
     */
    static Menu focusedMenu;

    public String[] labels;

    /**
     * Sprite sheet split into iconCols by iconRows equal cells; each item's itemFlags value picks
     * the cell to draw.
     */
    public Image iconImage;

    public boolean interactive = false;

    public boolean forceVisible = true;
    /**
     * Also gates handleInput, so a menu with this cleared ignores every key.
     */
    public boolean inputEnabled = true;

    /**
     * When false, paint pins openFrame at 10 and skips the frame box, so cells appear on the first
     * paint.
     */
    public boolean animating = true;

    /**
     * Selects left-aligned label drawing with the normal colour; otherwise labels are centred and
     * may take per-screen colours.
     */
    public boolean useStrings = false;

    public int itemCount;
    public int x;
    public int y;
    /**
     * rows is the number of grid rows shown at once; cols is the number of columns, and items are
     * laid out row by row.
     */
    public int rows;
    public int cols;

    /**
     * Cell size in pixels: the widest label plus 2, raised to minCellWidth by the label
     * constructor, and the font height plus 2.
     */
    public int cellMinW;
    public int cellMinH;
    public int[] indices = null;

    /**
     * Counts paint calls since resetInput and is capped at 10; values up to 5 mean the frame is
     * still opening, and paint also forces it back to 6 after the opening.
     */
    int openFrame;
    public static int COLOR_GRAYED_TEXT = 8158332;
    /**
     * Static and changed by paint for the last label, then set back to 854531 after every label,
     * so the change lasts for one label only.
     */
    public static int COLOR_NORMAL_TEXT = 854531;
    int COLOR_NORMAL_FRAME = 15257714;
    int COLOR_DISABLED_TEXT = 854531;
    int COLOR_DISABLED_FRAME = 15257714;

    /**
     * Item index in row-major order, row * cols + col; the onscreen pad sets it to a direction
     * number 0 to 4 instead.
     */
    int selected = -1;
    /**
     * First visible grid row; in onscreen pad mode it holds the highlighted direction 0 to 4
     * instead.
     */
    int scrollRow;
    /**
     * Total grid rows, rounded up for a partly filled last row.
     */
    int itemRows;
    int iconCols;
    int iconRows;

    /**
     * Screen position of each item's icon, set by setCursorOffset; it has exactly 5 rows, so only
     * menus with up to 5 items can use it.
     */
    int[][] iconOffsets = new int[5][2];

    /**
     * When set, moves that would leave the grid are undone; when clear, they wrap around to the
     * opposite end.
     */
    boolean allowWrap;
    boolean hasScrollArrow = false;

    /**
     * Changes the opening animation from vertical to horizontal, drops the gap between rows and
     * skips the filled box behind each label.
     */
    boolean inlineStyle = false;

    /**
     * When set, the selected icon is marked with GameCanvas.imgCursor instead of the two
     * rectangles.
     */
    boolean showCursor;

    boolean visible = true;

    /**
     * Turns the menu into a five-button direction pad that paints and handles keys separately from
     * the grid.
     */
    boolean isOnscreenPad = false;

    /**
     * One value per item: the sprite cell to draw, with a negative value meaning no icon.
     */
    byte[] itemFlags;

    public byte lastLabelColor;

    /**
     * An OK press on this index does not call onSelect; -2 matches no index because getSelected
     * never returns less than -1.
     */
    public byte ignoredIndex = -2;

    /**
     * Icon menu: the item count is flags.length, labels stay null so cellMinW is 2, and, unlike
     * the label constructor, it does not take focus.
     */
    public Menu(Image img, byte[] flags, int iconCols, int iconRows, int x, int y, int rows, int cols) {
        super();
        this.iconImage = img;
        this.itemFlags = new byte[flags.length];
        for (int i = 0; i < flags.length; ++i) {
            this.itemFlags[i] = flags[i];
        }
        this.iconCols = iconCols;
        this.iconRows = iconRows;
        this.initialize(flags.length, x, y, rows, cols);
        this.resetInput();
    }

    /**
     * Label menu: null labels give zero items, and the new menu takes focus away from any other
     * menu.
     */
    public Menu(String title, String[] labels, int x, int y, int rows, int cols, int minCellWidth) {
        super();
        this.labels = labels;
        this.initialize((this.labels == null ? 0 : this.labels.length), x, y, rows, cols);
        if (this.cellMinW < minCellWidth) {
            this.cellMinW = minCellWidth;
        }

        this.resetInput();
        this.focus();
    }

    /**
     * cols must be non-zero, since it divides the item count. itemRows ends up as the number of grid
     * rows, rounded up. For example, 7 items in 3 columns give 7/3 = 2, and 2*3 < 7 bumps it to 3.
     */
    private void initialize(int itemCount, int x, int y, int rows, int cols) {
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        // cellMinW restarts at 0 before measuring, so calling initialize again does not keep an
        // older width.
        this.cellMinW = 0;
        if (this.labels != null) {
            int i;
            for (i = 0; i < this.labels.length; ++i) {
                if (GameCanvas.font.stringWidth(this.labels[i]) > this.cellMinW) {
                    this.cellMinW = GameCanvas.font.stringWidth(this.labels[i]);
                }
            }
        }

        // Two pixels of padding; for example a widest label of 40 px gives cells 42 px wide.
        this.cellMinW += 2;
        this.cellMinH = GameCanvas.font.getHeight() + 2;
        this.itemCount = itemCount;
        this.itemRows = itemCount / this.cols;
        if (this.itemRows * this.cols < itemCount) {
            ++this.itemRows;
        }
    }

    /**
     * Starts the opening animation over; handleInput ignores keys until paint has pushed openFrame
     * past 5 again.
     */
    public void resetInput() {
        this.openFrame = 0;
        this.scrollRow = 0;
        this.selected = 0;
    }

    /**
     * handleInput uses event 0 for a confirm and 1 for a move; the index comes from getSelected
     * and can be -1.
     */
    protected final void onSelect(int event, int index) {
        EfMidlet.instance.onMenuSelect(this, event, index);
    }

    public void focus() {
        Menu.focusedMenu = this;
    }

    public boolean isFocused() {
        return Menu.focusedMenu == this;
    }

    /**
     * Each item i gets base plus offsets[i]; for example base {10, 20} and offsets[0] = {4, 0} put
     * item 0 at {14, 20}; offsets must have a row for each item.
     */
    public void setCursorOffset(int[][] offsets, int[] base) {
        int i;
        for (i = 0; i < this.itemFlags.length; ++i) {
            int j;
            for (j = 0; j < 2; ++j) {
                this.iconOffsets[i][j] = base[j] + offsets[i][j];
            }
        }
    }

    /**
     * For example mapWidth 176, content width 84 and offset 0 give x = 46.
     */
    public void centerX() {
        this.x = GameCanvas.canvasOffsetX + (GameCanvas.mapWidth - this.getContentWidth()) / 2;
    }

    public void centerY() {
        this.y = GameCanvas.canvasOffsetY + (GameCanvas.mapHeight - this.getContentHeight())
                / 2;
    }

    /**
     * Counts only cells, not the row gap, the icon offset of labels or the frame margin.
     */
    public int getContentWidth() {
        return this.cellMinW * this.cols;
    }

    public int getContentHeight() {
        return this.cellMinH * this.rows;
    }

    public void paint(Graphics g) {
        // The counter advances even while the menu is hidden.
        ++this.openFrame;
        if (!this.animating || this.openFrame >= 10) {
            this.openFrame = 10;
        }
        if (!this.visible) {
            return;
        }

        // Gap in pixels between label rows; it enters the frame height and the cellY of each row.
        int rowGap = 5;
        if (this.inlineStyle) {
            rowGap = 0;
        }

        // The frame is drawn while animating, except an inline menu at menuGreyLevel 2 or more,
        // which skips straight to open.
        if (this.animating && (!this.inlineStyle || GameCanvas.menuGreyLevel <= 1)) {
            boolean flag = false;
            // 40 px of frame around the cells, half on each side, hence the x - margin / 2 origin.
            int margin = 40;
            int boxW = this.cellMinW * this.cols + margin;
            // For example cellMinH 14, 3 rows and gap 5 give 19 * 3 - 5 + 40 = 92.
            int boxH = (this.cellMinH + rowGap) * this.rows - rowGap + margin;
            if (this.inlineStyle) {
                flag = true;
            }

            // frame opens over the first five frames
            if (this.openFrame <= 5 && (GameCanvas.gameState == GameCanvas.SCREEN_MAP
                    || this.inlineStyle && GameCanvas.gameState == GameCanvas.SCREEN_BATTLE && !GameCanvas.skipMenuAnimation)) {
                // The width grows by fifths and stays centred: boxW 124 at openFrame 2 gives width
                // 49, starting (124 - 49) / 2 = 37 px in.
                if (this.inlineStyle) {
                    GameCanvas.drawRoundRect(g,
                            this.x - margin / 2
                                    + (boxW - boxW * this.openFrame / 5) / 2,
                            this.y - margin / 2, boxW * this.openFrame
                                    / 5, boxH, flag);
                } else {
                    GameCanvas.drawRoundRect(g, this.x - margin / 2,
                            this.y - margin / 2
                                    + (boxH - boxH * this.openFrame / 5) / 2,
                            boxW, boxH * this.openFrame / 5, flag);
                }
            } else {
                // Fixed at 6 rather than 10, so it stays past the opening threshold; on other
                // screens the first paint jumps here and skips the animation.
                this.openFrame = 6;
                // Clip is reset so the full frame is not cut by a clip left from earlier drawing.
                g.setClip(0, 0, GameCanvas.canvasW,
                        GameCanvas.canvasH);
                GameCanvas.drawRoundRect(g, this.x - margin / 2, this.y - margin / 2, boxW, boxH, flag);
            }
        } else if (this.inlineStyle && GameCanvas.menuGreyLevel >= 2) {
            this.openFrame = 6;
        }

        // Cells wait until the frame is fully open and the screen timer has passed 5.
        if (this.openFrame <= 5) {
            return;
        }
        if (GameCanvas.screenTimer <= 5) {
            return;
        }

        if (this.isOnscreenPad) {
            // A 68 px square pad of four 34 px quadrants, centred across the canvas at y 110;
            // transform arguments 0 to 3 place the same region in each quadrant.
            int padX = (GameCanvas.canvasW - 34 * 2) / 2;
            int padY = 110;
            DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 0, 0, 34,
                    34, 0, padX, padY);
            DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 0, 0, 34,
                    34, 2, padX + 34, padY);
            DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 0, 0, 34,
                    34, 1, padX, padY + 34);
            DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 0, 0, 34,
                    34, 3, padX + 34, padY + 34);
            // Five 16 px buttons at the centre (0), top (1), right (2), left (3) and bottom (4);
            // the button equal to scrollRow uses sheet row 0 and the others sheet row 16.
            if (this.scrollRow == 0) {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 34, 0,
                        16, 16, 0, padX + 34 - 8, padY + 34 - 8);
            } else {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 34, 16,
                        16, 16, 0, padX + 34 - 8, padY + 34 - 8);
            }

            if (this.scrollRow == 1) {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 50, 0,
                        16, 16, 0, padX + 34 - 8, padY + 8);
            } else {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 50, 16,
                        16, 16, 0, padX + 34 - 8, padY + 8);
            }

            if (this.scrollRow == 2) {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 82, 0,
                        16, 16, 0, padX + 34 + 10, padY + 34 - 8);
            } else {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 82, 16,
                        16, 16, 0, padX + 34 + 10, padY + 34 - 8);
            }

            if (this.scrollRow == 3) {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 66, 0,
                        16, 16, 0, padX + 8, padY + 34 - 8);
            } else {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 66, 16,
                        16, 16, 0, padX + 8, padY + 34 - 8);
            }

            if (this.scrollRow == 4) {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 98, 0,
                        16, 16, 0, padX + 34 - 8, padY + 34 + 10);
            } else {
                DrawUtil.drawRegion(g, GameCanvas.imgDirpad, 98, 16,
                        16, 16, 0, padX + 34 - 8, padY + 34 + 10);
            }
            // Pad mode returns here, so no grid cells, labels or scroll markers are drawn.
            return;
        }

        if (this.inlineStyle && GameCanvas.menuGreyLevel >= 2) {
            // Clip height is a fraction of the cell area: 2 rows of 14 px with menuClipPart 500
            // and menuClipWhole 3000 give 28 * 500 / 1000 = 14 px.
            g.setClip(0, this.y, GameCanvas.canvasW,
                    this.rows * this.cellMinH
                            * GameCanvas.menuClipPart
                            / (GameCanvas.menuClipWhole - 2000));
        }

        int row;
        // Only the visible rows from scrollRow onward are drawn; cells past the last item are
        // skipped by the index checks below.
        for (row = this.scrollRow; row < this.scrollRow
                + this.rows; ++row) {
            int col;
            for (col = 0; col < this.cols; ++col) {
                int cellX = this.x + this.cellMinW * col;
                int cellY = this.y + (this.cellMinH + rowGap)
                        * (row - this.scrollRow);
                // Icon rows use no row gap, unlike cellY, so icons and labels of one row can sit
                // at different heights.
                int iconY = this.y + this.cellMinH
                        * (row - this.scrollRow);
                int index = row * this.cols + col;
                if (this.iconImage != null
                        && index < this.itemFlags.length) {
                    // Two nested rectangles of fixed size 17 and 19 px mark the selected icon when
                    // it is not marked with the cursor image.
                    if (this.selected == index
                            && Menu.focusedMenu == this
                            && !this.showCursor) {
                        g.setColor(16627200);
                        g.drawRect(cellX - 1, iconY - 1, 17, 17);
                        g.setColor(3488557);
                        g.drawRect(cellX - 2, iconY - 2, 19, 19);
                    }

                    if (this.iconImage != null) {
                        if (this.showCursor && this.selected == index) {
                            // Centres one icon cell in a 20 px slot at iconOffsets; a 16 px cell
                            // gives (20 - 16 - 1) / 2 - 4 = -3, so the cursor starts 3 px left of
                            // the slot.
                            g.drawImage(GameCanvas.imgCursor,
                                    this.iconOffsets[index][0]
                                            + (20 - this.iconImage
                                            .getWidth()
                                            / this.iconCols - 1)
                                            / 2 - 4,
                                    this.iconOffsets[index][1]
                                            + (20 - this.iconImage
                                            .getHeight()
                                            / this.iconRows)
                                            / 2 - 5, Graphics.TOP | Graphics.LEFT);
                        }

                        // On screens 22, 21, 10 and 120 icons go at the grid cell position; on all
                        // others at the item's iconOffsets entry.
                        if (GameCanvas.screenState != 22 && GameCanvas.screenState != 21
                                && GameCanvas.screenState != 10 && GameCanvas.screenState != 120) {
                            if (this.itemFlags[index] >= 0) {
                                // Cell f sits at column f % iconCols and row f / iconCols; with 4
                                // columns of 16 px, cell 5 is read from x 16, y 16.
                                DrawUtil.drawRegion(
                                        g,
                                        this.iconImage,
                                        this.itemFlags[index]
                                                % this.iconCols
                                                * (this.iconImage
                                                .getWidth() / this.iconCols),
                                        this.itemFlags[index]
                                                / this.iconCols
                                                * (this.iconImage
                                                .getHeight() / this.iconRows),
                                        this.iconImage.getWidth()
                                                / this.iconCols,
                                        this.iconImage.getHeight()
                                                / this.iconRows,
                                        0,
                                        this.iconOffsets[index][0]
                                                + (20 - this.iconImage
                                                .getWidth()
                                                / this.iconCols - 1)
                                                / 2 + 1,
                                        this.iconOffsets[index][1]
                                                + (20 - this.iconImage
                                                .getHeight()
                                                / this.iconRows)
                                                / 2 + 1);
                            }
                        } else if (this.itemFlags[index] >= 0) {
                            DrawUtil.drawRegion(
                                    g,
                                    this.iconImage,
                                    this.itemFlags[index]
                                            % this.iconCols
                                            * (this.iconImage
                                            .getWidth() / this.iconCols),
                                    this.itemFlags[index]
                                            / this.iconCols
                                            * (this.iconImage
                                            .getHeight() / this.iconRows),
                                    this.iconImage.getWidth()
                                            / this.iconCols,
                                    this.iconImage.getHeight()
                                            / this.iconRows,
                                    0, cellX, iconY);
                        }
                    }
                }

                if (this.labels != null) {
                    int textOffset = 0;
                    // The highlight below is drawn before textOffset is raised, so it does not
                    // shift with the icon offset.
                    g.setColor(0);
                    // The highlight is only drawn when inputEnabled is set, the same flag that gates
                    // handleInput.
                    if (this.inputEnabled
                            && this.selected == index
                            && Menu.focusedMenu == this) {
                        g.setColor(16627200);
                        g.drawRect(cellX - 1 + textOffset - 1, cellY
                                - 1 - 1, this.cellMinW
                                + 1 + 2, this.cellMinH
                                + 1 + 2);
                        g.setColor(3488557);
                        g.drawRect(cellX - 1 + textOffset - 2, cellY
                                - 1 - 2, this.cellMinW
                                + 1 + 4, this.cellMinH
                                + 1 + 4);
                    }

                    if (this.iconImage != null) {
                        // With an icon sheet, label boxes move right by one icon cell width plus 5
                        // px.
                        textOffset += this.iconImage.getWidth()
                                / this.iconCols + 5;
                    }

                    // Grid cells with no label, such as the tail of a partial last row, get no
                    // label box.
                    if (index < this.labels.length) {
                        if (!this.inlineStyle) {
                            if (this.selected == index
                                    && Menu.focusedMenu == this) {
                                // blink sequence on selection: black, then white, then normal
                                if (GameCanvas.selectBlink == 2) {
                                    g.setColor(0);
                                    GameCanvas.selectBlink = 1;
                                } else if (GameCanvas.selectBlink == 1) {
                                    g.setColor(16777215);
                                    GameCanvas.selectBlink = 0;
                                } else {
                                    g.setColor(8936755);
                                }
                            } else {
                                // Unselected cells, and selected ones of an unfocused menu, get
                                // one fixed fill colour.
                                g.setColor(12227170);
                            }

                            // A 1 px border drawn around the cell, then the cell filled in the
                            // same colour.
                            g.drawRect(cellX - 1 + textOffset, cellY - 1,
                                    this.cellMinW + 1,
                                    this.cellMinH + 1);
                            g.fillRect(cellX + textOffset, cellY, this.cellMinW, this.cellMinH);
                        }

                        g.setFont(GameCanvas.font);
                        // lastLabelColor recolours only the last label: 1 and 2 choose different
                        // colours.
                        if (index == this.labels.length - 1) {
                            if (this.lastLabelColor == 1) {
                                Menu.COLOR_NORMAL_TEXT = 16711680;
                            } else if (this.lastLabelColor == 2) {
                                Menu.COLOR_NORMAL_TEXT = 255;
                            }
                        }

                        if (this.useStrings) {
                            // Left aligned 5 px into the cell and centred vertically by half the
                            // spare height.
                            DrawUtil.drawString(
                                    g,
                                    this.labels[index],
                                    cellX + textOffset + 5,
                                    cellY
                                            + (this.cellMinH - GameCanvas.font
                                            .getHeight() >> 1),
                                    Menu.COLOR_NORMAL_TEXT,
                                    this.COLOR_NORMAL_FRAME);
                        } else {
                            // Starts from the normal colour, which may carry the last-label change
                            // made above.
                            int textColor = Menu.COLOR_NORMAL_TEXT;
                            // Screen 23 takes per-item colours from GameCanvas.options and screen
                            // 112 from shopRowColors. Both arrays must be at least as long as
                            // the labels. Inline style and menuGreyLevel > 1 override these colours.
                            switch (GameCanvas.screenState) {
                                case 23: {
                                    textColor = GameCanvas.options[index];
                                    break;
                                }
                                case GameCanvas.SCREEN_SHOP: {
                                    textColor = GameCanvas.shopRowColors[index];
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            if (this.inlineStyle) {
                                textColor = Menu.COLOR_NORMAL_TEXT;
                            }

                            // Horizontal centring subtracts before shifting: cellMinW 42 and text
                            // 30 px start at (12 >> 1) - 1 = 5 px into the cell.
                            DrawUtil
                                    .drawString(
                                            g,
                                            this.labels[index],
                                            cellX
                                                    + textOffset
                                                    + (this.cellMinW - GameCanvas.font
                                                    .stringWidth(this.labels[index]) >> 1)
                                                    - 1,
                                            cellY
                                                    + (this.cellMinH - GameCanvas.font
                                                    .getHeight() >> 1),
                                            (GameCanvas.menuGreyLevel > 1 ? this.COLOR_DISABLED_TEXT
                                                    : textColor),
                                            (GameCanvas.menuGreyLevel > 1 ? this.COLOR_DISABLED_FRAME
                                                    : this.COLOR_NORMAL_FRAME));
                        }

                        // Resetting after each label keeps the last-label colour from reaching
                        // later labels or other menus.
                        Menu.COLOR_NORMAL_TEXT = 854531;
                        // An up marker sits on the first visible row whenever rows are scrolled
                        // off the top; animTick / 2 % 3 makes it bob by 0 to 2 px.
                        if ((this.scrollRow > 0)
                                && row == this.scrollRow) {
                            DrawUtil
                                    .drawRegion(
                                            g,
                                            GameCanvas.imgPos,
                                            0,
                                            0,
                                            GameCanvas.imgPos.getWidth(),
                                            GameCanvas.imgPos.getHeight(),
                                            1,
                                            cellX + textOffset + this.cellMinW
                                                    / 2 - 9, cellY
                                                    + this.cellMinH
                                                    - 31
                                                    - GameCanvas.animTick / 2 % 3);
                        }

                        // A down marker sits on the last visible row while scrollRow + rows is
                        // below the label count.
                        if ((this.scrollRow + this.rows < this.labels.length)
                                && row == this.scrollRow + this.rows
                                - 1) {
                            g.drawImage(
                                    GameCanvas.imgPos,
                                    cellX + textOffset + this.cellMinW / 2
                                            - 9,
                                    cellY
                                            + this.cellMinH
                                            - 1
                                            + GameCanvas.animTick / 2
                                            % 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        if (this.hasScrollArrow) {
            // The shift applies to the whole difference, so the arrow is centred across the canvas
            // and placed just under the content height.
            g.drawImage(
                    GameCanvas.imgPos,
                    GameCanvas.canvasW
                            - GameCanvas.imgPos.getWidth() >> 1,
                    this.y
                            + this.getContentHeight()
                            - 1
                            + (GameCanvas.canvasFrame >> 1)
                            % 3, Graphics.TOP | Graphics.LEFT);
        }

        // Clears any grey-level clip so later drawing on the frame is not cut.
        g.setClip(0, 0, GameCanvas.canvasW,
                GameCanvas.canvasH);
    }

    public int getSelected() {
        // Returns -1 when there are no items or selected lies past the last item, as the pad's
        // direction numbers can.
        if ((this.itemCount > 0) && (this.selected < this.itemCount)) {
            return this.selected;
        }

        return -1;
    }

    public void handleInput(int key) {
        // Negative key codes act like their positive counterparts.
        key = Math.abs(key);
        if (this.inputEnabled && this.openFrame > 5) {
            // The confirm check runs before the direction switch, so a key that counts as OK and
            // also matches a direction case does both.
            if (GameCanvas.isOKPressed(key)) {
                if ((this.getSelected() >= 0) && (this.getSelected() < this.itemCount)) {
                    if (this.getSelected() != this.ignoredIndex) {
                        this.onSelect(0, this.getSelected());
                    }
                }
            }

            // Key 1 or 50 moves up a row, 2 or 56 down, 3 or 52 left and 4 or 54 right.
            switch (key) {
                case 1:
                case 50: {
                    if (this.isOnscreenPad) {
                        // The checks run in sequence, so their order matters: from 4 the move goes
                        // to 0 and stops, because the check for 0 has already run.
                        if (this.scrollRow == 0) {
                            this.scrollRow = 1;
                            this.selected = 1;
                        }

                        if (this.scrollRow == 4) {
                            this.scrollRow = 0;
                            this.selected = 0;
                        }

                        if ((this.scrollRow == 2) || (this.scrollRow == 3)) {
                            this.scrollRow = 1;
                            this.selected = 1;
                        }
                    } else if (this.itemRows > 1) {
                        // Scrolls up when the selected row is at or above the top visible row;
                        // with cols 2, scrollRow 1 and selected 3, row 1 - 1 = 0 gives scrollRow 0
                        // and selected 1.
                        if ((this.scrollRow > 0)
                                && ((this.selected / this.cols)
                                - this.scrollRow <= 0)) {
                            --this.scrollRow;
                        }

                        if (this.selected >= this.cols) {
                            this.selected -= this.cols;
                        } else {
                            // From the top row without allowWrap, selection jumps to the same
                            // column on the last row, or the last item if that row is too short: 8
                            // items in 3 columns take 0 to 6 and 2 to 7.
                            if (!this.allowWrap) {
                                int column = this.selected % this.cols;
                                int lastColumn = (this.itemCount - 1) % this.cols;
                                if (column >= lastColumn) {
                                    this.selected = this.itemCount - 1;
                                } else {
                                    this.selected = this.itemCount - 1 + column - lastColumn;
                                }

                                // Scrolls so the last row is visible, or to 0 when all rows fit.
                                if (this.rows > this.itemRows) {
                                    this.scrollRow = 0;
                                } else {
                                    this.scrollRow = this.itemRows - this.rows;
                                }
                            }
                        }
                    }

                    // Reported after every up key, even when nothing moved, in pad mode too.
                    this.onSelect(1, this.getSelected());
                    break;

                }
                case 2:
                case 56: {
                    if (this.isOnscreenPad) {
                        if (this.scrollRow == 0) {
                            this.scrollRow = 4;

                            this.selected = 4;
                        }

                        if (this.scrollRow == 1) {
                            this.scrollRow = 0;
                            this.selected = 0;
                        }

                        if ((this.scrollRow == 2) || (this.scrollRow == 3)) {
                            this.scrollRow = 4;
                            this.selected = 4;
                        }
                    } else if (this.itemRows > 1) {
                        // Scrolls down when rows remain below and the selected row is the bottom
                        // visible one: itemRows 5, rows 3, scrollRow 0 and row 2 give scrollRow 1.
                        if ((this.itemRows - this.scrollRow > this.rows)
                                && ((this.selected / this.cols)
                                - this.scrollRow >= this.rows - 1)) {
                            ++this.scrollRow;
                        }

                        this.selected += this.cols;
                        // Past the end without allowWrap, selection returns to the same column of
                        // the top row: 8 items in 3 columns take 6 to 9, then 9 % 3 = 0; with
                        // allowWrap the step is undone.
                        if (this.selected > this.itemCount - 1) {
                            if (!this.allowWrap) {
                                this.scrollRow = 0;
                                this.selected %= this.cols;
                            } else {
                                this.selected -= this.cols;
                            }
                        }
                    }
                    this.onSelect(1, this.getSelected());
                    break;
                }
                case 3:
                case 52: {
                    if (this.isOnscreenPad) {
                        if (this.scrollRow == 0) {
                            this.scrollRow = 3;
                            this.selected = 3;
                        }

                        if (this.scrollRow == 2) {
                            this.scrollRow = 0;
                            this.selected = 0;
                        }

                        if ((this.scrollRow == 1) || (this.scrollRow == 4)) {
                            this.scrollRow = 3;
                            this.selected = 3;
                        }
                    } else if (this.cols > 1) {
                        if (this.selected >= 1) {
                            --this.selected;
                            // Stepping left into the previous row's last column is undone with
                            // allowWrap; otherwise it scrolls up once the row is in the upper half
                            // of the view.
                            if (this.selected % this.cols == this.cols - 1) {
                                if (this.allowWrap) {
                                    ++this.selected;
                                } else if ((this.itemRows > this.rows)
                                        && ((this.selected / this.cols)
                                        - this.scrollRow <= this.rows / 2)
                                        && (this.scrollRow > 0)) {
                                    --this.scrollRow;
                                }
                            }
                        } else if (!this.allowWrap) {
                            this.selected = this.itemCount - 1;
                            if (this.itemRows > this.rows) {
                                this.scrollRow = this.itemRows - this.rows;
                            } else {
                                this.scrollRow = 0;
                            }
                        }
                    }

                    this.onSelect(1, this.getSelected());
                    break;
                }
                case 4:
                case 54: {
                    if (this.isOnscreenPad) {
                        if (this.scrollRow == 0) {
                            this.scrollRow = 2;
                            this.selected = 2;
                        }

                        if (this.scrollRow == 3) {
                            this.scrollRow = 0;
                            this.selected = 0;
                        }

                        if ((this.scrollRow == 1) || (this.scrollRow == 4)) {
                            this.scrollRow = 2;
                            this.selected = 2;
                        }
                    } else if (this.cols > 1) {
                        if (this.selected < this.itemCount - 1) {
                            ++this.selected;
                            // With allowWrap a step into the next row's column 0 is undone;
                            // otherwise entering a new row scrolls down while rows remain below,
                            // whatever the row's place in the view.
                            if (this.allowWrap) {
                                if (this.selected % this.cols == 0) {
                                    --this.selected;
                                }
                            } else if ((this.itemRows - this.scrollRow > this.rows)
                                    && (this.selected % this.cols == 0)) {
                                ++this.scrollRow;
                            }
                        } else if (!this.allowWrap) {
                            this.selected = 0;
                            this.scrollRow = 0;
                        }
                    }

                    this.onSelect(1, this.getSelected());
                    break;
                }
                default: {
                    break;

                }
            }
        }
    }
}
