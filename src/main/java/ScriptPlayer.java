/*
 * Plays a binary script stored as a resource. load() reads a header with the sprite count and one
 * type byte per sprite; the rest is a stream of commands, each followed by a delay byte. update()
 * is called once per frame, advances a tick counter and runs every command that has come due.
 * Those commands place, move and hide sprites, set the scroll, play sounds, show caption labels
 * and write tiles into the game's map. drawSprites() and drawLabels() then render that state using
 * the game's images and scale factors. load() must run before update() or drawing, and clear()
 * releases the stream and arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScriptPlayer {
  private GameMIDlet midlet;
  /**
   * Ticks since restart(), incremented once per update() call, not by the delta.
   */
  private int time;
  /**
   * Tick at which the next command runs; -1 means the script has ended.
   */
  private int nextDelay;
  /**
   * Parallel per-sprite arrays indexed by the sprite ID used in commands: shown flag, type from
   * the header, animation frame, and position in script units.
   */
  boolean[] active;
  byte[] types;
  byte[] offsets;
  short[] xs;
  short[] ys;
  private DataInputStream input;
  /**
   * One flag per localized string; a set flag makes drawLabels() show that string.
   */
  private boolean[] visible;
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Scroll offset in screen pixels, already scaled, subtracted from every sprite position.
   */
  int scrollX;
  int scrollY;
  /**
   * Caption area used by drawTooltip(); nothing in this class assigns these fields.
   */
  int clipWidth;
  int clipHeight;
  int spareCount;
  private GameScreen game;
  /**
   * One colour shared by all labels, taken from the most recent show-label command.
   */
  private int colorR;
  private int colorG;
  private int colorB;
  private String text = null;
  /**
   * Grows by 2 per drawTooltip() call and drives the scrolling of captions that are too wide.
   */
  private int textTimer;

  public ScriptPlayer(GameMIDlet midlet, GameScreen game) throws Exception {
    this.midlet = midlet;
    this.game = game;
  }

  public void clear() {
    try {
      text = null;
      active = null;
      types = null;
      offsets = null;
      xs = null;
      ys = null;
      visible = null;
      // A failure to close is ignored; the stream reference is dropped either way.
      if (input != null) {
        input.close();
      }
    } catch (Exception ignored) {
    }

    input = null;
  }

  public void load(String name) {
    l1: {
      try {
        try {
          // Sized to the total string count, so any string index can be flagged.
          visible = new boolean[GameMIDlet.getStringCount()];
          input = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
          byte count = input.readByte();
          active = new boolean[count];
          types = new byte[count];
          offsets = new byte[count];
          xs = new short[count];
          ys = new short[count];

          for(int index = 0; index < count; ++index) {
            types[index] = input.readByte();
          }

          nextDelay = input.readByte();
          break l1;
        } catch (Exception e) {
          try {
            if (input != null) {
              input.close();
            }
          } catch (Exception ignored) {
          }

          // On failure the arrays already allocated remain, but input is null, so update() only
          // prints the resulting exception.
          input = null;
          e.printStackTrace();
        }
      } catch (Throwable t) {
        throw t;
      }
    }

    // restart() sets nextDelay to 0, so the first command runs on the first update().
    restart();
  }

  public void restart() {
    text = null;
    time = 0;
    nextDelay = 0;
  }

  public boolean isFinished() {
    return nextDelay == -1;
  }

  // Executes every script command whose time has come; a negative delay ends the script.
  public void update(int delta, int elapsed) {
    ++time;

    try {
      // Example: a delay byte of 0 leaves nextDelay unchanged while time equals it, so the next
      // command runs in the same call.
      while (nextDelay != -1 && time >= nextDelay) {
        byte frame;
        byte value;
        byte dy;
        switch (input.readByte()) {
          case 0 -> {
            value = input.readByte();
            short x = input.readShort();
            short y = input.readShort();
            xs[value] = x;
            ys[value] = y;
            active[value] = true;
          }

          case 1 -> {
            value = input.readByte();
            active[value] = false;
          }

          case 2 -> {
            // Script units are scaled by pixelScale/16. With a scale of 24, a value of 100 becomes
            // 150 pixels.
            scrollX = input.readShort() * game.pixelScaleX >> 4;
            scrollY = input.readShort() * game.pixelScaleY >> 4;
          }

          case 3 -> {
            byte id = input.readByte();
            value = input.readByte();
            dy = input.readByte();
            frame = input.readByte();
            // The steps are signed bytes, so each move spans at most -128 to 127 units.
            xs[id] = (short) (xs[id] + value);
            ys[id] = (short) (ys[id] + dy);
            offsets[id] = frame;
          }

          case 4 -> {
            value = input.readByte();
            // Every cue plays its sound; only the damage cue (2) also vibrates.
            SoundManager.playIndex(value);

            if (value == 2) {
              Vibration.play(100, 200);
            }
          }

          // Consumes one operand byte and does nothing else, which keeps the stream aligned.
          case 5 -> value = input.readByte();
          case 6 -> {
            value = input.readByte();
            int color = input.readInt();
            // The int packs the colour as 0xRRGGBB.
            colorR = color >> 16 & 255;
            colorG = color >> 8 & 255;
            colorB = color & 255;
            visible[value] = true;
          }

          case 7 -> {
            value = input.readByte();
            visible[value] = false;
          }

          case 8 -> {
            short tileX = input.readShort();
            short tileY = input.readShort();
            // Writes tile values 16 to 19 as a 2×2 block: the top row first, then the row below.
            game.tileMap.setTile(tileX, tileY, (byte) 16);
            game.tileMap.setTile(tileX + 1, tileY, (byte) 17);
            game.tileMap.setTile(tileX, tileY + 1, (byte) 18);
            game.tileMap.setTile(tileX + 1, tileY + 1, (byte) 19);
          }
        }

        // Snapping time back to the scheduled tick means any ticks of lateness are not carried
        // into later delays.
        time = nextDelay;
        value = input.readByte();
        if (value >= 0) {
          nextDelay += value;
        } else {
          nextDelay = -1;
        }
      }
    } catch (Exception e) {
      // Running out of data or an unknown sprite index ends this call only; the next update()
      // reads on from where the stream stopped.
      e.printStackTrace();
    }

  }

  /**
   * Needs a successful load, since types is read directly. Leaves the clip on the last sprite
   * drawn, so later drawing must set its own. A frame is picked by shifting the sheet left under a
   * one-frame clip.
   */
  public void drawSprites(Graphics g) {
    for (int index = 0; index < types.length; ++index) {
      if (active[index]) {
        // Positions use the same pixelScale/16 scaling as the scroll.
        int x = (xs[index] * game.pixelScaleX >> 4) - scrollX;
        int y = (ys[index] * game.pixelScaleY >> 4) - scrollY;
        switch (types[index]) {
          case 0 -> {
            g.setClip(x, y - game.playerHeight + 1, game.playerWidth, game.playerHeight);
            g.drawImage(game.playerImage, x - offsets[index] * game.playerWidth, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          case 1 -> {
            g.setClip(x, y - game.playerHeight + 1, game.playerWidth, game.playerHeight);
            // Type 1 uses the player sheet starting at its fifth frame.
            g.drawImage(game.playerImage, x - (4 + offsets[index]) * game.playerWidth, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          case 2 -> {
            int frameWidth = game.screenInfo.getLordFrameWidth();
            int height = game.lordImage.getHeight();
            g.setClip(x, y - height + 1, frameWidth, height);
            int drawX = x - frameWidth * offsets[index];
            g.drawImage(game.lordImage, drawX, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          case 3 -> {
            int frameWidth = game.screenInfo.getLordFrameWidth();
            int smallWidth = game.screenInfo.getChaseFrameWidth();
            int height = game.lordImage.getHeight();
            g.setClip(x, y - height + 1, smallWidth, height);
            // The chase frames sit after two lord frames in the same sheet. With widths 40 and 26,
            // frame 1 shifts the sheet left by 80 + 26 = 106.
            int drawX = x - (frameWidth * 2 + smallWidth * offsets[index]);
            g.drawImage(game.lordImage, drawX, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          case 4 -> {
            int width = game.itemWidth;
            int height = game.itemHeight;
            g.setClip(x, y - height, width, height);
            // Item frames are counted from the sheet's second cell, so frame 0 shifts the sheet by
            // one width.
            int drawX = x - width * (1 + offsets[index]);
            g.drawImage(game.itemsImage, drawX, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          case 5 -> {
            if (offsets[index] == 0) {
              int width = game.itemWidth;
              int height = game.itemHeight;
              g.setClip(x, y - height + 1, width, height);
              g.drawImage(game.itemsImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
          }

          case 6 -> {
            // The damage sheet holds two frames side by side.
            int width = game.damageImage.getWidth() / 2;
            int height = game.damageImage.getHeight();
            g.setClip(x, y - height, width, height);
            int drawX = x - width * offsets[index];
            g.drawImage(game.damageImage, drawX, y, Graphics.BOTTOM | Graphics.LEFT);
          }

          // The same tile is drawn twice across.
          case 11 -> {
            g.setClip(x, y, game.tileWidth, game.tileHeight);
            int sheetWidth = game.tilesImage.getWidth();
            // A negative linear offset is split into a column and a row shift. With 14-pixel tiles
            // and a 140-pixel-wide sheet, -322 gives an x shift of -42 and an y shift of -2 × 14 =
            // -28, which is row 2, column 3.
            int tileOffset = -23 * game.tileWidth;
            int offsetX = tileOffset % sheetWidth;
            int offsetY = tileOffset / sheetWidth * game.tileHeight;
            g.drawImage(game.tilesImage, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            x += game.tileWidth;
            g.setClip(x, y, game.tileWidth, game.tileHeight);
            g.drawImage(game.tilesImage, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
          }

          // Same scheme with tile 13, drawn three times across.
          case 12 -> {
            g.setClip(x, y, game.tileWidth, game.tileHeight);
            int sheetWidth = game.tilesImage.getWidth();
            int tileOffset = -13 * game.tileWidth;
            int offsetX = tileOffset % sheetWidth;
            int offsetY = tileOffset / sheetWidth * game.tileHeight;
            g.drawImage(game.tilesImage, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            x += game.tileWidth;
            g.setClip(x, y, game.tileWidth, game.tileHeight);
            g.drawImage(game.tilesImage, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            x += game.tileWidth;
            g.setClip(x, y, game.tileWidth, game.tileHeight);
            g.drawImage(game.tilesImage, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }

  }

  public void drawLabels(Graphics g) {
    for (int index = 0; index < visible.length; ++index) {
      if (visible[index]) {
        // Every visible label is drawn in the same colour and at the same place, so they overlap.
        drawTooltip(g, GameMIDlet.getLocalized(index), colorR, colorG, colorB);
      }
    }

  }

  public void drawBanner(Graphics g, String text) {
    // Banner captions always use one fixed colour.
    drawTooltip(g, text, 99, 48, 0);
  }

  public void clearText() {
    text = null;
  }

  // Draws a boxed caption; text wider than the clip scrolls over time.
  public void drawTooltip(Graphics g, String text, int r, int g2, int b) {
    // The comparison is by reference, so only a different String object restarts the scroll.
    if (this.text != text) {
      this.text = text;
      this.textTimer = 0;
    }

    ++this.textTimer;
    ++this.textTimer;
    g.setClip(0, 0, clipWidth, clipHeight + 1);
    g.setFont(font);
    int centerX = clipWidth / 2;
    int boxWidth = font.stringWidth(text) + 2;
    int boxHeight = font.getHeight() + 4;
    if (boxWidth <= clipWidth) {
      ;
    } else if (textTimer < 7) {
      centerX += (boxWidth - clipWidth) / 2;
    } else if (textTimer < 7 + boxWidth - clipWidth) {
      centerX += (boxWidth - clipWidth) / 2 - textTimer + 7;
    } else {
      centerX -= (boxWidth - clipWidth) / 2;
    }

    // The caption bottom sits 8% of the height above the clip bottom. For a height of 144 that is
    // 144 − 11 = 133.
    int baseY = clipHeight - 8 * clipHeight / 100;
    // A gap under 2 pixels, or a box taller than 19% of the clip, pushes the caption down to 2
    // pixels from the bottom.
    if (clipHeight - baseY < 2 || 100 * boxHeight / clipHeight >= 19) {
      baseY = clipHeight - 2;
    }

    g.setColor(r, g2, b);
    g.fillRect(centerX - boxWidth / 2 - 1, baseY - boxHeight + 2, boxWidth, boxHeight);
    g.setColor(254, 254, 254);
    // The white outline uses the same rectangle as the fill.
    g.drawRect(centerX - boxWidth / 2 - 1, baseY - boxHeight + 2, boxWidth, boxHeight);
    // The text bottom sits on baseY.
    g.drawString(text, centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
  }
}
