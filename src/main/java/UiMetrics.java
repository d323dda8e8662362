/*
 * Supplies fixed layout measurements in pixels and a bold medium proportional font; every getter
 * returns a constant.
 */
import javax.microedition.lcdui.Font;

public class UiMetrics {

    public Font getBoldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public int getDigitWidth() {
        return 8;
    }

    public int getTimeDigitWidth() {
        return 14;
    }

    /**
     * Frame widths that ScriptPlayer uses to step through the lord and chase frames sharing one
     * sheet.
     */
    public int getLordFrameWidth() {
        return 40;
    }

    public int getChaseFrameWidth() {
        return 26;
    }

    /**
     * Square tile size.
     */
    public int getTileWidth() {
        return 14;
    }

    public int getTileHeight() {
        return 14;
    }

    public int getViewColumns() {
        return 14;
    }

    public int getTimerX() {
        return 12;
    }

    public int getCounterX() {
        return 4;
    }

    public int getCounterY() {
        return 131;
    }

    public int getPanelHeight() {
        return 144;
    }

    public int getHudTop() {
        return 2;
    }

    public int getLivesX() {
        return 158;
    }

    public int getViewRows() {
        return 130;
    }

    public int getPlayerWidth() {
        return 16;
    }

    /**
     * The layout values assume a screen 176 pixels wide.
     */
    public int getScreenWidth() {
        return 176;
    }

    public int getListHeight() {
        return 144;
    }

    public int getBarWidth() {
        return 5;
    }

    public int getBarTileHeight() {
        return 8;
    }

    public int getStoneWidth() {
        return 11;
    }

    public int getStoneHeight() {
        return 11;
    }

    public int getCellWidth() {
        return 25;
    }

    public int getCellHeight() {
        return 25;
    }

    public int getBoardLeftX() {
        return 10;
    }

    public int getBoardRightX() {
        return 161;
    }

}
