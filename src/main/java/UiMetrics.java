import javax.microedition.lcdui.Font;

/**
 * Fixed pixel metrics. Nothing here reads the canvas size, so every value stays the same on any
 * screen.
 */
public class UiMetrics {

    public Font getBoldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public int getSmallSpacing() {
        return 8;
    }

    public int getLineHeight() {
        return 14;
    }

    public int getButtonWidth() {
        return 40;
    }

    public int getIconSize() {
        return 26;
    }

    public int getTextHeight() {
        return 14;
    }

    public int getHeaderHeight() {
        return 14;
    }

    public int getTiles() {
        return 14;
    }

    public int getTimerX() {
        return 12;
    }

    public int getBorderWidth() {
        return 4;
    }

    public int getPanelWidth() {
        return 131;
    }

    public int getPanelHeight() {
        return 144;
    }

    public int getPadding() {
        return 2;
    }

    public int getLivesX() {
        return 158;
    }

    public int getMenuHeight() {
        return 130;
    }

    public int getMargin() {
        return 16;
    }

    /**
     * A constant, not Canvas.getWidth(); it can differ from the real display width.
     */
    public int getScreenWidth() {
        return 176;
    }

    public int getListHeight() {
        return 144;
    }

    public int getCursorOffset() {
        return 5;
    }

    public int getSpacing() {
        return 8;
    }

    public int getArrowSize() {
        return 11;
    }

    public int getTabWidth() {
        return 11;
    }

    public int getSliderHeight() {
        return 25;
    }

    public int getSliderWidth() {
        return 25;
    }

    public int getBoardLeftX() {
        return 10;
    }

    public int getDialogHeight() {
        return 161;
    }

}
