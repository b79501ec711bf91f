package app.game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenu implements Tables
{
  protected GameEngine engine;
  protected Vector entries;
  protected short[] cells;
  protected byte[] flags;
  protected byte[] tileSize = { 16, 16 };
  protected static int[][] bitmap;
  protected short[] viewport;
  protected byte dirtyMask = 127;
  protected ItemTable player;
  protected static Vector activeSprites;
  protected static Vector activeList;
  protected Vector effects;
  static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
  private boolean dirty = false;
  boolean active3;
  boolean dirty2 = false;
  Vector pending = new Vector();
  static boolean muted = false;
  boolean busy;
  int menuKind;
  private int pageIndex;
  private boolean closing;
  private String[] labels2;
  int cursor;
  private short[] bodyCoords;
  private short[] slotPos;
  short[] frames;
  short[] doorCoords;
  private int[] colors;
  private int borderColor;
  private int menuCols;
  private int buttonCount;
  private int highlightColor;
  public boolean dimmed;
  public boolean blinking;
  private boolean active2;
  private String[] onOffLabels;
  private static boolean dialogOpen = false;
  private static boolean confirmPending = false;
  private int barValue;
  private int barMax;
  int bonusCount;
  static String[] tooltip = null;
  private int frameLimit;
  public long deadline;
  public boolean pendingTip;
  private int cursorRow;

  // Moves the view one step toward the record's target point and rebuilds the sprite list.
  private void animateStep(StatusRecord record, boolean loop)
  {
    // Each axis moves by at most stats[0] toward its target and is clamped so it never overshoots.
    // For example, at 100 with target 93 and step 4, it goes 96, then 92, which is clamped to 93.
    // A zero step leaves the view where it is.
    if (this.viewport[12] > record.stats[1]) {
      this.viewport[12] = (short)(this.viewport[12] - record.stats[0]);
      if (this.viewport[12] < record.stats[1])
        this.viewport[12] = (short)record.stats[1];
    }
    // After the branch above, the value is at or above the target, so at most one of these two
    // branches changes it per call.
    if (this.viewport[12] < record.stats[1]) {
      this.viewport[12] = (short)(this.viewport[12] + record.stats[0]);
      if (this.viewport[12] > record.stats[1])
        this.viewport[12] = (short)record.stats[1];
    }
    if (this.viewport[13] > record.stats[2]) {
      this.viewport[13] = (short)(this.viewport[13] - record.stats[0]);
      if (this.viewport[13] < record.stats[2])
        this.viewport[13] = (short)record.stats[2];
    }
    if (this.viewport[13] < record.stats[2]) {
      this.viewport[13] = (short)(this.viewport[13] + record.stats[0]);
      if (this.viewport[13] > record.stats[2]) {
        this.viewport[13] = (short)record.stats[2];
      }
    }
    moveCamera(this.viewport[12], this.viewport[13], false, true);
    // With the mask set to 3, the rebuild below runs on every step.
    this.dirtyMask = 3;
    if (this.dirtyMask != 0) {
      // The player is added first, then activeSprites, then activeList. Any code that depends on
      // entry order relies on this sequence.
      this.entries.removeAllElements();
      addSprite(this.player);
      for (int i = 0; i < activeSprites.size(); i++)
        addSprite((Sprite)activeSprites.elementAt(i));
      for (int i = 0; i < activeList.size(); i++)
        addSprite((Sprite)activeList.elementAt(i));
    }
    // The target counts as reached only when both axes match exactly, which the clamping
    // guarantees after enough steps.
    if ((record.stats[1] == this.viewport[12]) && (record.stats[2] == this.viewport[13]))
    {
      if (loop)
      {
        // In loop mode the record restarts from index 0 and counts one more pass.
        record.index = 0;
        record.count += 1;
      }
      else
      {
        // Zeroing the step stops any further movement on later calls.
        record.stats[0] = 0;
        record.index = 1;
      }
    }
  }

  final void paintPage(Graphics graphics)
  {
    // pageIndex 0..5 selects cases 1..6. Any other value draws no page, but the overlays and the
    // player below are still painted.
    switch (this.pageIndex + 1)
    {
    case 1:
      {
        Graphics g = graphics;
        GameMenu menu = this;
        if (this.engine.menuSheet != null) {
          // The menu is a 176x208 panel centred on the screen. For example, a 240-wide screen
          // gives a left edge of 32.
          int radius1 = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int y1 = menu.drawTabs(g) + 4;

          short h = menu.engine.frameHeight(menu.engine.menuSheet, 0, 4);
          short w = menu.engine.frameWidth(menu.engine.menuSheet, 0, 6);
          menu.engine.drawBox(g, 1, radius1 + w + 2, y1 + h + 2, 66, 62, 11791103, 0, 0, 0);
          int x = radius1 + w + 2; int y_ = y1 + h + 2 - 5; short[] r = { (short)x, (short)(y1 + h + 2), (short)(x + 66), (short)(y_ + 62) }; menu.engine.drawClippedFrame(g, menu.engine.portraitSheet, x, y_, 0, -1, r);

          menu.engine.drawBox(g, 1, x, y1 + h + 2, 66, 62, -100, 0, 0, 0);
          menu.engine.drawBox(g, 0, radius1, y1, 176, 208 - (y1 - y) - 3, -100, 4, 2, 0);
          short w_ = menu.engine.frameWidth(menu.engine.menuSheet, 5, 0);
          short h_ = menu.engine.frameHeight(menu.engine.menuSheet, 5, 0);
          short h2_ = menu.engine.frameHeight(menu.engine.menuSheet, 6, 0);
          // Spreads three rows of height h_ evenly over the 66-pixel box. For example, h_ = 14
          // gives (66 - 42) / 4 = 6.
          int py = (66 - h_ * 3) / 4;
          int y2 = y1 + h + 2; int x2 = x + 66 + 2;
          int[] idx = { 11, 0, 19, 1, 20, 4, 21, 2, 3, 13, 12 };
          int[] flgs = { 2, 3, 12, 2, 3, 13 };
          for (int i = 0; i <= 2; i++) {
            menu.engine.drawFrame(g, menu.engine.menuSheet, x2, y2 + i * (h_ + py), 5, i);
            if (i == 0) {
              menu.engine.drawNumber(g, x2 + w_ + 6, y2 + 0 * (h_ + py) + (h_ - h2_) / 2, menu.player.getStat(idx[0]), 0, false);
            }
            else
            {
              // Rows 1 and 2 show a pair of stats, idx[1]/idx[2] and idx[3]/idx[4]. The width
              // returned for the first number offsets the second.
              int i_ = menu.engine.drawNumber(g, x2 + w_ + 6, y2 + i * (h_ + py) + (h_ - h2_) / 2, menu.player.getStat(idx[(i << 1) - 1]), 0, true);

              menu.engine.drawNumber(g, x2 + w_ + i_ + 6, y2 + i * (h_ + py) + (h_ - h2_) / 2, menu.player.getStat(idx[(i << 1)]), 0, false);
            }
          }

          int panelY = y1 + h + 66;
          menu.engine.drawBox(g, 0, radius1, panelY, 176, 208 - (panelY - y) - 3, -50, 4, 2, 0);
          int rowGap = (208 - (panelY - y) - 3 - h_ * 3 - menu.engine.frameHeight(menu.engine.menuSheet, 7, 0) / 2) / 5;
          int colX = x + 3;
          int rowY = panelY + h + 4;
          // The left column uses rows 0..2 (i - 3). Its first two values show the stat above its
          // base, halved.
          for (int i = 3; i <= 5; i++) {
            menu.engine.drawFrame(g, menu.engine.menuSheet, colX, rowY + (i - 2 - 1) * (h_ + rowGap), 5, i);
            if (i == 3)
              menu.engine.drawNumber(g, colX + w_ + 6, rowY + 0 * (h_ + rowGap) + (h_ - h2_) / 2, (menu.player.getStat(flgs[0]) - menu.player.getHpBase()) / 2, 0, false);
            else if (i == 4)
              menu.engine.drawNumber(g, colX + w_ + 6, rowY + 1 * (h_ + rowGap) + (h_ - h2_) / 2, (menu.player.getStat(flgs[1]) - menu.player.getMpBase()) / 2, 0, false);
            else {
              menu.engine.drawNumber(g, colX + w_ + 6, rowY + 2 * (h_ + rowGap) + (h_ - h2_) / 2, menu.player.getStat(flgs[2]), 0, false);
            }
          }
          int colX2 = x + 88 + 3;
          // The right column reads flgs[3..5] through i - 3.
          for (int i = 6; i <= 8; i++) {
            menu.engine.drawFrame(g, menu.engine.menuSheet, colX2, rowY + (i - 5 - 1) * (h_ + rowGap), 5, i);
            menu.engine.drawNumber(g, colX2 + w_ + 6, rowY + (i - 5 - 1) * (h_ + rowGap) + (h_ - h2_) / 2, menu.player.getStat(flgs[(i - 3)]), 0, false);
          }
          int arrowX = x - 4;
          int arrowY = panelY + 208 - (panelY - y) - 3 + 9;
          menu.drawArrows(g, arrowX, arrowY, arrowX + 176, arrowY);
        }
        break;
      }
    case 2:
      {
        Graphics g = graphics;
        GameMenu menu = this;
        if (this.engine.menuSheet != null) {
          int radius1 = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int py = menu.drawTabs(g) + 4;

          menu.engine.drawBox(g, 0, radius1, py, 176, 208 - (py - y), -50, 4, 2, 0);
          menu.engine.drawFrame(g, menu.engine.menuSheet, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 11, -1);
          g.setColor(5951999);
          // The line joins the horizontal centres of the two 28x28 slots, pairs 0 and 1 of
          // slotPos.
          g.drawLine(menu.slotPos[0] + 14, menu.slotPos[1], menu.slotPos[2] + 14, menu.slotPos[3]);
          menu.engine.drawBox(g, 1, menu.slotPos[0], menu.slotPos[1], 28, 28, 11791103, 0, 0, 0);
          menu.engine.drawFrame(g, menu.engine.menuSheet, menu.slotPos[0] + 14, menu.slotPos[1] + 14, 16, 13);
          menu.engine.drawNumber(g, menu.slotPos[0] + 23 - 2, menu.slotPos[1] + 20 - 2, ItemTable.skillSlots[0][2], 1, false);
          menu.engine.drawBox(g, 1, menu.slotPos[2], menu.slotPos[3], 28, 28, 11791103, 0, 0, 0);
          menu.engine.drawFrame(g, menu.engine.menuSheet, menu.slotPos[2] + 14, menu.slotPos[3] + 14, 16, 14);
          menu.engine.drawNumber(g, menu.slotPos[2] + 23 - 2, menu.slotPos[3] + 20 - 2, ItemTable.skillSlots[1][2], 1, false);
          // slotPos holds x,y pairs. Pairs from 2 onward are the smaller slots, so the selection
          // frame shrinks to 20x20 when the cursor is past 1.
          for (int i = 2; i < menu.slotPos.length / 2; i++) {
            menu.engine.drawFrame(g, menu.engine.menuSheet, menu.slotPos[(i << 1)], menu.slotPos[((i << 1) + 1)], 3, -1);
            menu.engine.drawFrame(g, menu.engine.menuSheet, menu.slotPos[(i << 1)] + 10, menu.slotPos[((i << 1) + 1)] + 10, 16, i + 13);
            menu.engine.drawNumber(g, menu.slotPos[(i << 1)] + 15 - 2, menu.slotPos[((i << 1) + 1)] + 12 - 2, ItemTable.skillSlots[i][2], 1, false);

            menu.drawPulseBorder(g, menu.slotPos[(i << 1)], menu.slotPos[((i << 1) + 1)], 18, 18, 4, 1);
          }

          menu.engine.drawFrame(g, menu.engine.menuSheet, menu.slotPos[0] + 28, py + 5, 5, 9);
          menu.engine.drawNumber(g, menu.slotPos[0] + 28 + 29 + 3, py + 5 + 4, menu.player.getStat(15), 1, false);
          int w = 28; int h = 28;
          if (menu.cursor > 1) { w = 20; h = 20; }
          if (menu.menuKind != 0) {
            menu.drawSelectionFrame(g, menu.slotPos[(menu.cursor << 1)], menu.slotPos[((menu.cursor << 1) + 1)], w, h, true);
          }
          int x = radius1; int y_ = y + 208;
          menu.drawArrows(g, radius1, y_, radius1 + 176, y_);
          int h_;
          int radius2;
          // For cursor 1 or 6 and above, the tooltip sits at the top of the panel. Otherwise it
          // sits at the bottom, with the same three-line height.
          if (menu.cursor != 0 && (menu.cursor <= 1 || menu.cursor >= 6)) {
            radius2 = py;
            h_ = 3 * menu.engine.fontHeight + 5;
          } else {
            h_ = 3 * menu.engine.fontHeight + 5;
            radius2 = y + (208 - h_);
          }

          if (tooltip != null && menu.menuKind != 0 && menu.pendingTip) {
            // The tooltip shows for frameLimit seconds after deadline. Once that time has passed,
            // the timer restarts and pendingTip is cleared, so nothing is drawn until pendingTip
            // is set again.
            if (System.currentTimeMillis() - menu.deadline < menu.frameLimit * 1000) {
              if ((tooltip != null) && (menu.menuKind != 0)) {
                menu.drawScrollText(g, tooltip, x, radius2, 176, h_, menu.highlightColor, false);
              }
            } else { menu.deadline = System.currentTimeMillis(); menu.pendingTip = false; }
          }
        }
        break;
      }
    case 3:
      {
        Graphics g = graphics;
        GameMenu menu = this;
        if (this.engine.menuSheet != null) {
          int radius1 = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          menu.engine.frameHeight(menu.engine.menuSheet, 16, 0);
          menu.engine.frameWidth(menu.engine.menuSheet, 16, 0);
          int y1 = menu.drawTabs(g) + 4;
          menu.engine.frameWidth(menu.engine.avatarSheet, 0, -1);
          menu.engine.frameHeight(menu.engine.avatarSheet, 0, -1);

          menu.engine.drawBox(g, 0, radius1, y1, 176, 208 - (y1 - y), -100, 4, 2, 0);
          menu.drawAnimatedIcon(g, menu.engine.avatarSheet, menu.bodyCoords[0], menu.bodyCoords[1], 10);
          menu.engine.drawFrame(g, menu.engine.menuSheet, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 9, -1);
          short selX = 0;
          short selY = 0;
          // Pair 0 of bodyCoords is the avatar. Slot pair i shows ItemTable.equipment[i - 1], and
          // an id of 0 means the slot is empty.
          for (int i = 1; i < menu.bodyCoords.length / 2; i++) {
            menu.engine.drawBox(g, 1, menu.bodyCoords[(i << 1)], menu.bodyCoords[((i << 1) + 1)], 28, 28, 11791103, 0, 0, 0);
            if ((i < menu.bodyCoords.length / 2) && (ItemTable.equipment[(i - 1)][0] != 0)) {
              menu.engine.drawFrame(g, menu.engine.menuSheet, menu.bodyCoords[(i << 1)] + 14, menu.bodyCoords[((i << 1) + 1)] + 14, 16, menu.player.getItemProperty(ItemTable.equipment[(i - 1)][0], 2, null) - 1);
            }
            if (menu.menuKind != 0 && menu.cursor == i) {
              selX = menu.bodyCoords[(i << 1)]; selY = menu.bodyCoords[((i << 1) + 1)];
              menu.drawSelectionFrame(g, menu.bodyCoords[(i << 1)], menu.bodyCoords[((i << 1) + 1)], 28, 28, true);
            }
          }

          int y_ = y + 208;
          // These values apply only when the cursor falls outside 1..9, because the switch below
          // replaces them for those cursors. selX and selY stay 0 when no slot is selected.
          int w = 176 - (selX - radius1 + 28 + 6);
          int h = 208 - (selY - y);

          menu.drawArrows(g, radius1, y_, radius1 + 176, y_);
          int x_ = 0;
          int tipY = 0;
          switch (menu.cursor) {
          case 1:
          case 2:
          case 6:
          case 7:
          case 8:
          case 9:
            x_ = radius1;
            tipY = menu.bodyCoords[7];
            w = 176;
            h = 208 - (tipY - y);
            break;
          // Cursors 3..5 place the tooltip above, from the tab bottom down to the lower edge of
          // slot pair 1. The other listed cursors place it from slot pair 3's y to the panel
          // bottom.
          case 3:
          case 4:
          case 5:
            x_ = radius1;
            tipY = y1;
            w = 176;
            h = menu.bodyCoords[3] - y1 + 28;
            break;
          default:
            break;
          }

          menu.cursorRow = w;
          if (menu.pendingTip) {
            if (System.currentTimeMillis() - menu.deadline < menu.frameLimit * 1000) {
              if ((tooltip != null) && (menu.menuKind != 0)) {
                menu.drawScrollText(g, tooltip, x_, tipY, w, h, menu.highlightColor, false);
              }
            } else { menu.deadline = System.currentTimeMillis(); menu.pendingTip = false; }
          }
        }
        break;
      }
    case 4:
      if (closing) {
        Graphics g = graphics;
        GameMenu menu = this;
        if (this.engine.menuSheet != null) {
          int radius1 = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int y1 = menu.drawTabs(g) + 4;
          int x3 = radius1 + 42; int y3 = y1 + 55;
          menu.engine.drawBox(g, 0, radius1, y1, 176, 208 - (y1 - y), -100, 4, 2, 0);
          menu.engine.drawBox(g, 1, x3, y3, 92, 65, -100, 0, 0, 0);
          if (menu.barValue < menu.barMax)
            menu.drawAnimatedIcon(g, menu.engine.loadingSheet, x3 + 46, y3 + 46, 3);
          else
            menu.engine.drawFrame(g, menu.engine.loadingSheet, x3 + 46, y3 + 46, 0, -1);
          menu.barMax = 95;
          // The bar is clipped to barValue pixels, capped at 95. Four 30-pixel segments cover 120
          // pixels, so the clip alone sets the visible length.
          if (menu.barValue > menu.barMax) menu.barValue = menu.barMax;
          short[] rect = { (short)(x3 - 3), (short)(y3 + 65 + 4), (short)(x3 - 3 + menu.barValue), (short)(y3 + 65 + 4 + 7) };
          for (int i = 0; i < 4; i++)
            menu.engine.drawClippedFrame(g, menu.engine.menuSheet, x3 - 3 + i * 30, y3 + 65 + 4, 18, -1, rect);
          menu.engine.drawBox(g, 2, x3 - 3 - 2, y3 + 65 + 4 - 2, 98, 10, -100, 0, 0, 0);
          menu.engine.drawBorderedString(g, GameEngine.screenWidth / 2, y3 + 65 + 4 + 7 + 7, menu.labels2[6], 17, 3, 15466496, 16760832);
          menu.drawArrows(g, radius1, y + 208, radius1 + 176, y + 208);
        }
        break;
      }
      else
      {
        Graphics g = graphics;
        GameMenu menu = this;
        if (this.engine.menuSheet != null) {
          int radius1 = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int y1 = menu.drawTabs(g) + 4;
          // bonusCount rows of 20-pixel cells with 1-pixel gaps, plus 22 for the border. For
          // example, 3 rows give 60 + 2 + 22 = 84.
          int x_ = radius1 + 15; int y2 = menu.bonusCount * 20 + (menu.bonusCount - 1) + 22;
          menu.engine.drawBox(g, 0, x_, y1, 145, y2, -50, 4, 2, 0);
          x_ += 10; int y_ = y1 + 11;
          for (int i = 0; i < menu.bonusCount; i++) {
            for (int j = 0; j < 6; j++) {
              int id = i * 6 + j;
              menu.engine.drawFrame(g, menu.engine.menuSheet, x_ + j * 21, y_ + i * 21, 3, -1);
              // Rows after the first are filled with 0xFF0000 red while bagLevel is below
              // maxBagLevel.
              if ((i > 0) && (ItemTable.bagLevel != ItemTable.maxBagLevel)) {
                g.setColor(16711680);
                g.fillRect(x_ + j * 21 + 4, y_ + i * 21 + 4, 12, 12);
              }
              if ((id < ItemTable.bagItemCount) && (ItemTable.bagItems[id][0] > 0)) {
                menu.engine.drawFrame(g, menu.engine.menuSheet, x_ + j * 21 + 10, y_ + i * 21 + 10, 16, menu.player.getItemProperty(ItemTable.bagItems[id][0], 2, null) - 1);
                short id_ = ItemTable.bagItems[id][0];
                int itemType;
                // Stack counts are drawn only for item types above 8. The width is estimated at 6
                // pixels per digit, so "12" starts 20 - 12 - 2 = 6 pixels into the cell.
                if ((itemType = menu.player.getItemProperty(id_, 1, null)) > 8) {
                  int h = 6;
                  String str = "" + ItemTable.bagItems[id][1];
                  if (str.length() > 1) h *= str.length();
                  menu.engine.drawNumber(g, x_ + j * 21 + (20 - h) - 2, y_ + i * 21 + 12 - 2, ItemTable.bagItems[id][1], 1, false);
                }
              }
              // This read skips the bagItemCount check, so bagItems must have a row for every one
              // of the bonusCount * 6 cells.
              if (ItemTable.bagItems[id][2] != 0)
                menu.drawPulseBorder(g, x_ + j * 21, y_ + i * 21, 18, 18, 2, 0);
              if ((menu.cursor / 6 == i) && (menu.cursor % menu.bonusCount == j))
                menu.drawSelectionFrame(g, x_ + j * 21, y_ + i * 21, 20, 20, menu.menuKind != 0);
            }
          }
          short h = menu.engine.frameHeight(menu.engine.menuSheet, 16, 22);
          short w = menu.engine.frameWidth(menu.engine.menuSheet, 16, 22);
          int x4 = radius1 + (menu.engine.frameWidth(menu.engine.menuSheet, 7, 0) << 1) + 6;
          String str = "" + menu.player.counters[10];
          menu.engine.drawFrame(g, menu.engine.menuSheet, x4, y1 + y2 + 4, 16, 22);
          menu.engine.drawNumber(g, x4 + w, y1 + y2 + 4 + (h - 8) / 2, menu.player.counters[10], 1, false);
          menu.drawArrows(g, radius1, y + 208, radius1 + 176, y + 208);
          int radius2;
          int h_;
          // Cursors in the first three rows put the tooltip below the grid. Later rows put it at
          // the top, with the same height.
          if (menu.cursor / menu.bonusCount < 3) { radius2 = y_ + (menu.bonusCount / 2 + 1) * 21; h_ = 208 - (radius2 - y); } else {
            radius2 = y1;
            h_ = 208 - (y_ + (menu.bonusCount / 2 + 1) * 21 - y);
          }
          if (tooltip != null && menu.menuKind != 0 && menu.pendingTip) {
            if (System.currentTimeMillis() - menu.deadline < menu.frameLimit * 1000) {
              if ((tooltip != null) && (menu.menuKind != 0)) {
                menu.drawScrollText(g, tooltip, radius1, radius2, 176, h_, menu.highlightColor, false);
              }
            } else { menu.deadline = System.currentTimeMillis(); menu.pendingTip = false; }
          }
        }
        break;
      }
    case 5:
      drawContent(graphics);
      break;
    case 6:
      if (active2) {
        Graphics g = graphics;
        GameMenu menu = this;
        int radius1 = (GameEngine.screenWidth - 176) / 2;
        int y = (GameEngine.screenHeight - 208) / 2;
        int y1 = menu.drawTabs(g) + 4;
        menu.engine.frameHeight(menu.engine.menuSheet, 0, 4);
        menu.engine.frameHeight(menu.engine.menuSheet, 1, 4);
        menu.engine.frameWidth(menu.engine.menuSheet, 1, 6);
        menu.engine.frameWidth(menu.engine.menuSheet, 14, 0);
        menu.engine.frameHeight(menu.engine.menuSheet, 14, 0);
        menu.engine.drawBox(g, 0, radius1, y1, 176, 208 - (y1 - y), -50, 4, 2, 0);
        // Each setting takes two font-height rows, a label and then its value. The cursor's value
        // is drawn in 0xFF0000 red, and the rest in 0xFFFF00 yellow.
        menu.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y1 + 3 + menu.engine.fontHeight / 2, "声音", 17, 1, menu.colors[menu.menuCols], menu.colors[menu.buttonCount]);

        g.setColor(menu.cursor == 0 ? 16711680 : 16776960);
        // Anchor 33 is BOTTOM|HCENTER, while the percentage rows use 17, TOP|HCENTER. The two
        // differ in vertical placement for the same y.
        g.drawString(menu.onOffLabels[(GameEngine.soundOn ? 0 : 1)], GameEngine.screenWidth >> 1, y1 + 3 + menu.engine.fontHeight + menu.engine.fontHeight, 33);
        if (menu.cursor == 0) menu.drawBobArrows(g, radius1 + 20, y1 + menu.engine.fontHeight + menu.engine.fontHeight / 2, radius1 + 176 - 20, y1 + 3 + menu.engine.fontHeight + menu.engine.fontHeight / 2);

        menu.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y1 + 3 + menu.engine.fontHeight / 2 + (menu.engine.fontHeight << 1), "自动加血", 17, 1, menu.colors[menu.menuCols], menu.colors[menu.buttonCount]);

        g.setColor(menu.cursor == 1 ? 16711680 : 16776960);
        // sizes comes from Tables. Entries 0 and 1 are shown as percentages.
        g.drawString("" + sizes[0] + "%", GameEngine.screenWidth >> 1, y1 + 3 + menu.engine.fontHeight + (menu.engine.fontHeight << 1), 17);
        if (menu.cursor == 1) menu.drawBobArrows(g, radius1 + 20, y1 + menu.engine.fontHeight + (menu.engine.fontHeight << 1) + menu.engine.fontHeight / 2 - 3, radius1 + 176 - 20, y1 + 3 + menu.engine.fontHeight + (menu.engine.fontHeight << 1) + menu.engine.fontHeight / 2 - 3);

        menu.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y1 + 3 + menu.engine.fontHeight / 2 + (menu.engine.fontHeight << 2), "自动加蓝", 17, 1, menu.colors[menu.menuCols], menu.colors[menu.buttonCount]);

        g.setColor(menu.cursor == 2 ? 16711680 : 16776960);
        g.drawString("" + sizes[1] + "%", GameEngine.screenWidth >> 1, y1 + 3 + menu.engine.fontHeight + (menu.engine.fontHeight << 2), 17);
        if (menu.cursor == 2) menu.drawBobArrows(g, radius1 + 20, y1 + menu.engine.fontHeight + (menu.engine.fontHeight << 2) + menu.engine.fontHeight / 2 - 3, radius1 + 176 - 20, y1 + menu.engine.fontHeight + (menu.engine.fontHeight << 2) + menu.engine.fontHeight / 2 - 3);
      } else {
        drawPanel(graphics);
      }
      break;
    default:
      break;
    }
    // These overlays are drawn after the page so they cover it. The dialog is a centred 120x60
    // box; a 240-wide screen puts it at x = 60.
    if (confirmPending) drawMenu(graphics, -1, -1, labels2, 0);
    if (dialogOpen) drawScrollText(graphics, tooltip, (GameEngine.screenWidth - 120) / 2, (GameEngine.screenHeight - 60) / 2, 120, 60, borderColor, true);

    // The player is painted last, above the page and every overlay.
    player.paint(graphics);
  }
}
