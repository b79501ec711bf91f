package app.game;
import java.util.Vector;

public final class GameMenu implements Tables {

    protected GameEngine engine;
    protected Vector entries;
    protected short[] cells;
    protected byte[] flags;
    protected byte[] tileSize = {16, 16};
    protected int[] bitMasks;
    protected short[] coords;
    protected static short[][] typeLists;
    protected String[][] labels3;
    protected static int[][] gridData;
    protected static int[][] bitmap;
    protected byte dirtyMask = 127;
    private boolean idle = true;
    private static byte[][] cellData;
    static short[][] cellExtras;
    protected ItemTable player;
    protected static Vector activeSprites;
    protected static Vector activeList;
    protected Vector effects;
    /** Step offsets for the four facing directions. */
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    public short[][] tierTable = {{2, 200, 50}, {5, 500, 20}, {10, 1000, 10}};
    private boolean dirty = false;
    static short[][] emptyTable = new short[0][];
    boolean active3;
    long lastTick2 = 0L;
    private boolean paused = false;
    boolean dirty2 = false;
    Vector commands = new Vector();
    boolean busy;
    private int activeCount;
    private int cooldown;
    private int eventCount;
    short[] frames;
    public static byte currentSide = -1;
    public byte facing;
    public byte facingAlt;

    // Runs the entries of the command's script that match its trigger kind and level.
    // Each entry packs the trigger kind in bits 28-31, the level filter in bits 24-27
    // and the action in bits 20-23; the low 20 bits hold the action's arguments.

    final boolean processCommands(StatusRecord cmd) {
        // A script that is absent or a level above 7 drops the command without running anything.
        if (gridData[cmd.x] == null || cmd.value > 7) {
            commands.removeElement(cmd);
            return false;
        }

        boolean result = false;
        dirtyMask = 3;
        busy = true;
        dirty2 = false;

        // The update clause copies i back into cmd.count after each entry, so a return from inside
        // the loop leaves cmd.count on the entry that returned. Only the cases that do cmd.count++
        // before returning move resumption past their own entry.
        for (int i = cmd.count; i < gridData[cmd.x].length; i++, cmd.count = i) {
            // The shift is arithmetic, so kinds 8-15 bring sign bits down with them, and the & 15
            // removes them.
            int opcode = (gridData[cmd.x][i] >> 28) & 15;
            if (opcode != cmd.y) {
                continue;
            }

            int filter = (gridData[cmd.x][i] >> 24) & 15;
            // A filter of 0 matches every level. Otherwise it must equal cmd.value, which is at
            // most 7 after the check above.
            if (filter != 0 && filter != cmd.value) {
                continue;
            }

            player.freeze();
            // Trigger kind 4 re-applies the player's current facing and starts an engine event.
            // Only this kind makes the method return true when it ends normally.
            if (cmd.y == 4) {
                player.setAction(player.state[8], 0);
                engine.beginEvent();
                result = true;
            }

            int action = (gridData[cmd.x][i] >> 20) & 15;
            if (action != 0) {
                dirty2 = false;
            }

            // For trigger kind 14 with stat 0 below 4, the scan stops at the first entry that is
            // not action 10. cmd.count stays below the script length, so the check after the loop
            // keeps the command queued.
            if (cmd.y == 14 && accessStat(0, 0, false) < 4 && action != 10) {
                break;
            }

            switch (action) {
                case 1:
                    if (accessStat(0, 0, false) > 0) {
                        active3 = false;
                    }

                    // Layout of action 1: map x in bits 14-19, map y in bits 8-13, floor in bits
                    // 2-7 and facing in bits 0-1.
                    int mapX = (gridData[cmd.x][i] >> 14) & 63;
                    int mapY = (gridData[cmd.x][i] >> 8) & 63;
                    int floor = (gridData[cmd.x][i] >> 2) & 63;
                    int facing = gridData[cmd.x][i] & 3;

                    // Leaving is allowed unless the map is 17, progress bit 0 is clear and the
                    // dialog is declined. A level change rebuilds the sprite list with only the
                    // player, discards every queued command and returns at once.
                    if (mapX != 17 || (GameEngine.progressFlags & 1) != 0 || PagedDialog.getInstance().show(Main.instance, 0, 0)) {
                        paused = true;
                        busy = false;
                        ItemTable.walking = false;
                        enterLevel(mapX, mapY, floor, facing);
                        scrollView(mapY, floor, true, true);
                        entries.removeAllElements();
                        addSprite(player);
                        dirtyMask = 3;
                        player.unfreeze();
                        commands.removeAllElements();
                        return true;
                    }

                    // Map 17 is blocked: step the player back from the exit.
                    int frontX = player.position[0];
                    int frontY = player.position[1];
                    // Facing 0-3 is reversed, moving the player two tiles back. With the default
                    // 16-pixel tiles, facing 0 moves y back by 32.
                    switch (player.state[8]) {
                        case 0:
                            frontY -= tileSize[1] << 1;
                            break;
                        case 1:
                            frontX -= tileSize[0] << 1;
                            break;
                        case 2:
                            frontY += tileSize[1] << 1;
                            break;
                        case 3:
                            frontX += tileSize[0] << 1;
                            break;
                    }
                    player.moveTo(frontX, frontY, false);
                    eventCount = 0;
                    busy = false;
                    commands.removeElement(cmd);
                    player.unfreeze();
                    cmd.children.removeAllElements();
                    if (commands.size() == 0) busy = false;
                    return true;

                case 4:
                    // Layout of action 4: operation in bits 17-19, target in bits 12-16, floor in
                    // bits 6-11 and camera target in bits 0-5.
                    int operation = (gridData[cmd.x][i] >> 17) & 7;
                    int target = (gridData[cmd.x][i] >> 12) & 31;
                    int targetFloor = (gridData[cmd.x][i] >> 6) & 63;
                    int cameraTarget = gridData[cmd.x][i] & 63;
                    switch (operation) {
                        case 0:
                            selectCategory(targetFloor, target, false);
                            this.facing = 0;
                            facingAlt = 0;
                            currentSide = -1;
                            engine.background = false;
                            break;
                        case 1:
                            int oldFloor = targetFloor;
                            if (oldFloor != -1 && cameraTarget != -1) {
                                cmd.index = 4;
                                short[] pixelXY = new short[2];
                                // A tile of (0,0) means the player's current pixel position
                                // instead of a converted tile.
                                if (oldFloor == 0 && cameraTarget == 0) {
                                    pixelXY[0] = player.position[0];
                                    pixelXY[1] = player.position[1];
                                } else {
                                    tileToPixel(oldFloor, cameraTarget, pixelXY);
                                }
                                cmd.stats[0] = target;
                                cmd.stats[1] = pixelXY[0];
                                cmd.stats[2] = pixelXY[1];
                                return result;
                            }
                            break;
                        case 2:
                            switch (target) {
                                case 0:
                                    dirty = false;
                                    break;
                            }
                            // The command returns in state 9 with a five-step cooldown; cmd.count
                            // is not advanced here.
                            cooldown = 5;
                            cmd.index = 9;
                            return result;
                        case 4:
                            Sprite foundSprite = null;
                            int s = 0;
                            // Takes the first active sprite with this id that has a graphic. If
                            // there is none, the new command gets no owner.
                            while (s < activeSprites.size() && ((foundSprite = (Sprite) activeSprites.elementAt(s)).state[7] != target || foundSprite.graphic == null)) {
                                foundSprite = null;
                                s++;
                            }
                            StatusRecord newCmd = new StatusRecord(target, 1, cellAt(-1, target, 0, false), foundSprite);
                            commands.addElement(newCmd);
                            // Skips this entry on resume; the spawned command runs as a separate
                            // queue item.
                            cmd.count++;
                            return false;
                        case 5:
                            // Target 0 stops music. Otherwise the track restarts only when it
                            // differs from the one playing.
                            if (target == 0) {
                                GameEngine.currentTrack = -1;
                                GameEngine.stopTrack();
                            } else if (GameEngine.currentTrack != cameraTarget) {
                                GameEngine.currentTrack = (byte) cameraTarget;
                                engine.playTrack();
                            }
                            break;
                    }
                    break;

                case 0:
                    int inlineTarget = (gridData[cmd.x][i] >> 14) & 63;
                    int tileIndex = (gridData[cmd.x][i] >> 10) & 15;
                    cmd.stats[3] = inlineTarget;
                    cmd.stats[4] = tileIndex;
                    cmd.stats[5] = 0;
                    cmd.index = 1;
                    if (action != 9) {
                        cmd.children.removeAllElements();
                    }
                    return false;

                case 2: // low 20 bits: inline property/index value
                    // The mask 1048575 keeps the low 20 bits. The short cast keeps only 16 of
                    // them, so 70000 is stored as 4464.
                    int value = gridData[cmd.x][i] & 1048575;
                    if (cmd.owner != null) {
                        // An owner with id 0 is never written. Trigger kind 2 sets the owner's
                        // position[2]; other kinds store the value per level (stat 2) and owner
                        // id.
                        if (cmd.owner.state[7] != 0) {
                            if (cmd.y == 2) {
                                cmd.owner.position[2] = (short) value;
                            } else {
                                cellExtras[accessStat(2, 0, false)][cmd.owner.state[7]] = (short) value;
                            }
                        }
                    } else if (gridData[cmd.x] == gridData[0]) {
                        accessStat(5, value, true);
                    } else {
                        accessStat(4, value, true);
                    }
                    break;

                case 3: // low 20 bits: grid x, grid y, column
                    // The 8-bit fields are stored plus one, so a raw 0 decodes to -1, meaning
                    // unset.
                    int gridX = ((gridData[cmd.x][i] >> 12) & 255) - 1;
                    int gridY = ((gridData[cmd.x][i] >> 4) & 255) - 1;
                    int column = gridData[cmd.x][i] & 15;
                    // An unset row falls back to the owner's id, or to 1 for trigger kind 12.
                    // Otherwise it stays -1.
                    if (gridY == -1) {
                        if (cmd.owner != null) {
                            gridY = cmd.owner.state[7];
                        } else if (cmd.y == 12) {
                            gridY = 1;
                        }
                    }
                    cellAt(gridX, gridY, column, true);
                    break;

                case 5: // low 20 bits: x, y, direction
                    // x is in bits 8-13, y in bits 2-7 and direction in bits 0-1. Owners without a
                    // graphic are left untouched.
                    int x = (gridData[cmd.x][i] >> 8) & 63;
                    int y = (gridData[cmd.x][i] >> 2) & 63;
                    int dir = gridData[cmd.x][i] & 3;
                    if (cmd.owner != null && cmd.owner.graphic != null) {
                        cmd.owner.setAction(dir, 0);
                        cmd.owner.setTileY(y);
                        cmd.owner.setTileX(x);
                        addSprite(cmd.owner);
                        dirtyMask = 3;
                    }
                    break;

                case 6:
                    int rewardKind = (gridData[cmd.x][i] >> 16) & 15;
                    // The 7-bit amount is biased by 63, so raw 0..127 gives -63..64; raw 73 gives
                    // 10. A zero or negative amount hands out no items in kinds 1-3.
                    int amount = ((gridData[cmd.x][i] >> 9) & 127) - 63;
                    int param = gridData[cmd.x][i] & 511;
                    switch (rewardKind) {
                        case 0:
                            // The stat gain is amount times param: amount 10 with param 50 adds
                            // 500.
                            player.addStat(amount * param, 10);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            for (int r = 0; r < amount; r++) {
                                if (!ItemTable.inventoryFull()) {
                                    player.addItem(param, 0);
                                } else {
                                    // No room left: drop the item at the player's tile.
                                    DroppedItem drop = new DroppedItem(this, 0, 0, param);
                                    drop.placeAt(player.state[0], player.state[1], true);
                                    effects.addElement(drop);
                                }
                            }
                            break;
                        case 4:
                            player.addStat(amount * param, 4);
                            break;
                        case 6:
                            player.addStat(amount, param + 5);
                            break;
                        case 7:
                            player.addStat(amount, 11);
                            break;
                        case 8:
                            player.grant(param);
                            break;
                        case 9:
                            player.equip(6, ItemTable.lookupItem(param));
                            break;
                        case 10:
                            player.setFlag(amount, param != 0);
                            break;
                        case 11:
                            player.applyBonus(amount);
                            break;
                    }
                    break;

                case 7:
                    // The note id is stored plus one, so raw 0 means no target. The flag goes in
                    // bits 7-9 and the value in bits 0-6.
                    int note = ((gridData[cmd.x][i] >> 10) & 127) - 1;
                    int reminder = (gridData[cmd.x][i] >> 7) & 7;
                    int enabled = gridData[cmd.x][i] & 127;
                    if (note != -1 && cmd.owner != null) {
                        if (cmd.owner.getId() == note) {
                            // Flag 1 stores the value in state[16]; any other flag clears it.
                            if (reminder == 1) {
                                cmd.owner.state[16] = (byte) enabled;
                            } else {
                                cmd.owner.state[16] = 0;
                            }
                        } else {
                            Sprite owner = null;
                            int o = 0;
                            while (o < activeSprites.size() && (owner = (Sprite) activeSprites.elementAt(o)).getId() != note) {
                                owner = null;
                                o++;
                            }
                            if (owner != null) {
                                if (reminder == 1) {
                                    owner.state[16] = (byte) enabled;
                                } else {
                                    owner.state[16] = 0;
                                }
                            }
                        }
                    }
                    break;

                case 8:
                    int level = accessStat(2, 0, false);
                    // Row and column are stored plus one. A raw 0 picks the current level (stat 2)
                    // or the owner's id.
                    int row = ((gridData[cmd.x][i] >> 12) & 255) - 1;
                    int col = ((gridData[cmd.x][i] >> 5) & 127) - 1;
                    int cellValue = gridData[cmd.x][i] & 31;
                    if (row == -1) {
                        row = level;
                    }
                    if (col == -1) {
                        col = cmd.owner.state[7];
                    }
                    if (cellData[row] != null) {
                        // A value of 0 leaves the cell unchanged, but matching sprites are still
                        // refreshed.
                        if (cellValue > 0) {
                            cellData[row][col] = (byte) cellValue;
                        }
                        // Only sprites on the current level can show the change, so only those
                        // with the matching id are refreshed.
                        if (row == level) {
                            for (int j = 0; j < activeSprites.size(); j++) {
                                Sprite refreshed = (Sprite) activeSprites.elementAt(j);
                                if (refreshed.state[7] == col) {
                                    refreshed.refresh();
                                }
                            }
                        }
                    }
                    break;

                case 9: // low 20 bits: actor, mode, x, y
                    // Actor is in bits 15-19, mode in bits 12-14, x in bits 6-11 and y in bits
                    // 0-5. Actor 0 is the player, and mode 6 runs even when no actor is found.
                    int who = (gridData[cmd.x][i] >> 15) & 31;
                    int mode = (gridData[cmd.x][i] >> 12) & 7;
                    int xx = (gridData[cmd.x][i] >> 6) & 63;
                    int yy = gridData[cmd.x][i] & 63;
                    Sprite actor = null;
                    if (who == 0) {
                        actor = player;
                    } else {
                        int o = 0;
                        while (o < activeSprites.size() && (actor = (Sprite) activeSprites.elementAt(o)).state[7] != who) {
                            actor = null;
                            o++;
                        }
                    }
                    if (mode == 6 || actor != null) {
                        switch (mode) {
                            case 0:
                                actor.state[14] = (byte) xx;
                                actor.state[15] = (byte) yy;
                                cmd.children.addElement(actor);
                                break;
                            case 1:
                                Vector obstacles = new Vector();
                                for (int c = 0; c < cmd.children.size(); c++) {
                                    Sprite mover = (Sprite) cmd.children.elementAt(c);
                                    obstacles.removeAllElements();
                                    for (int e = 0; e < entries.size(); e++) {
                                        Sprite blocker = (Sprite) entries.elementAt(e);
                                        if (blocker != mover && blocker.graphic != null) {
                                            // A fresh array is needed per blocker, because the
                                            // Vector keeps the reference.
                                            short[] pos = new short[2];
                                            pos[0] = blocker.state[0];
                                            pos[1] = blocker.state[1];
                                            obstacles.addElement(pos);
                                        }
                                    }
                                    mover.moveTo(mover.state[0], mover.state[1], true);
                                    mover.path = new PathFinder(mover, obstacles, (byte) mover.state[0], (byte) mover.state[1], (byte) mover.state[14], (byte) mover.state[15], directions, bitmap).path;
                                    mover.pathIndex = 0;
                                    mover.pathTimer = 0;
                                    mover.pathDir = -1;
                                }
                                // After planning, the command waits in state 6; cmd.count still
                                // points at this entry.
                                cmd.index = 6;
                                return result;
                            case 4:
                                actor.setAction(xx, yy);
                                cmd.children.addElement(actor);
                                break;
                            case 5:
                                cmd.index = 7;
                                return result;
                            case 6:
                                cmd.stats[0] = who;
                                cmd.stats[1] = xx;
                                cmd.stats[2] = yy;
                                cmd.stats[3] = 0;
                                cmd.index = 8;
                                return result;
                            case 7:
                                player.settle();
                                break;
                        }
                    }
                    break;

                case 10:
                    // Operation is in bits 16-19, task id in bits 11-15, argument in bits 5-10 and
                    // value in bits 0-4.
                    int taskOp = (gridData[cmd.x][i] >> 16) & 15;
                    int taskId = (gridData[cmd.x][i] >> 11) & 31;
                    int taskArg = (gridData[cmd.x][i] >> 5) & 63;
                    int taskValue = gridData[cmd.x][i] & 31;
                    switch (taskOp) {
                        case 0:
                            short typeIndex = 0;
                            // The kind is bits 4-9 of a sprite type. When no type in list 1
                            // matches, type index 0 is used.
                            for (int t = 0; t < typeLists[1].length; t++) {
                                if ((GameEngine.spriteTypes[typeLists[1][t]] >> 4 & 63) == taskArg) {
                                    typeIndex = typeLists[1][t];
                                    break;
                                }
                            }
                            int typeInfo = GameEngine.spriteTypes[typeIndex];
                            if (cmd.owner != null) {
                                // An animation index beyond the type's list clears the owner's
                                // animation.
                                if (taskId < GameEngine.spriteAnimations[typeIndex].length) {
                                    cmd.owner.animation = GameEngine.spriteAnimations[typeIndex][taskId];
                                    cmd.owner.animType = typeInfo;
                                } else {
                                    cmd.owner.animation = null;
                                    cmd.owner.animType = 0;
                                }
                            }
                            break;
                        case 1:
                            // Task id 31 only sets idle and pauses the script without advancing.
                            if (taskId == 31) {
                                idle = true;
                                return false;
                            }
                            // For operations 1-3, taskOp - 1 passes 0, 1 or 2.
                            player.setTask(taskId, taskOp - 1, taskArg, taskValue);
                            if (taskArg == 1) {
                                player.completeTask(taskId, taskOp - 1);
                            }
                            break;
                        case 2:
                            player.setTask(taskId, taskOp - 1, taskArg, taskValue);
                            break;
                        case 3:
                            player.setTask(taskId, taskOp - 1, taskArg, taskValue);
                            player.updateTask(taskId, -1, -1, taskValue);
                            break;
                        case 4:
                            player.updateTask(taskId, taskArg, taskValue, 0);
                            break;
                        case 5:
                            player.updateTask(taskId, taskArg, taskValue, 1);
                            break;
                    }
                    break;

                case 11:
                    // Check kind is in bits 12-14, item id in bits 5-11 and bag in bits 0-4; bag 0
                    // is the primary bag and any other value the secondary.
                    int checkKind = (gridData[cmd.x][i] >> 12) & 7;
                    int checkId = (gridData[cmd.x][i] >> 5) & 127;
                    int bagIndex = gridData[cmd.x][i] & 31;
                    if (checkKind == 0) {
                        engine.eventTimer = 0;
                        cmd.index = 2;
                        return false;
                    }
                    if (checkKind == 1) {
                        // When the item is held, this entry is skipped on resume and a follow-up
                        // runs the same script: trigger 9 if there are enough, 10 if not. Without
                        // the item, the scan continues.
                        if (ItemTable.contains(checkId, bagIndex == 0 ? ItemTable.primaryBag : ItemTable.secondaryBag)) {
                            cmd.count++;
                            if (ItemTable.containsEnough(checkId, bagIndex == 0 ? ItemTable.primaryBag : ItemTable.secondaryBag)) {
                                StatusRecord passCmd = new StatusRecord(cmd.x, 9, cellAt(-1, cmd.x, 0, false), cmd.owner);
                                commands.addElement(passCmd);
                                return false;
                            }
                            StatusRecord failCmd = new StatusRecord(cmd.x, 10, cellAt(-1, cmd.x, 0, false), cmd.owner);
                            commands.addElement(failCmd);
                            return false;
                        }
                        break;
                    }
                    // Java uses only the low five bits of an int shift distance, so ids 32 and up
                    // test bits 0-31 again.
                    if (checkKind == 2 && (GameEngine.progressFlags >> checkId & 1) == 0) {
                        PagedDialog.getInstance().show(Main.instance, 0, checkId);
                    }
                    break;

                case 13:
                    // Kind is in bits 14-19, operation in bits 12-13, x in bits 6-11 and y in bits
                    // 0-5.
                    int kindId = (gridData[cmd.x][i] >> 14) & 63;
                    int spawnOp = (gridData[cmd.x][i] >> 12) & 3;
                    int spawnX = (gridData[cmd.x][i] >> 6) & 63;
                    int spawnY = gridData[cmd.x][i] & 63;
                    switch (spawnOp) {
                        case 0: {
                            short typeIndex = 0;
                            for (int t = 0; t < typeLists[1].length; t++) {
                                if ((GameEngine.spriteTypes[typeLists[1][t]] >> 4 & 63) == kindId) {
                                    typeIndex = typeLists[1][t];
                                    break;
                                }
                            }
                            Sprite spawned;
                            // Kinds below 40 get a plain Sprite, the rest an ExtendedSprite.
                            if ((GameEngine.spriteTypes[typeIndex] >> 4 & 63) < 40) {
                                spawned = new Sprite(this, 0, 0);
                            } else {
                                spawned = new ExtendedSprite(this, 0, 0);
                            }
                            accessStat(2, 0, false);
                            spawned.init(spawnX, spawnY, typeIndex, 0, 2);
                            activeSprites.addElement(spawned);
                            addSprite(spawned);
                            break;
                        }
                        case 1: {
                            Sprite found = null;
                            short typeIndex = 0;
                            for (int t = 0; t < typeLists[1].length; t++) {
                                if ((GameEngine.spriteTypes[typeLists[1][t]] >> 4 & 63) == kindId) {
                                    typeIndex = typeLists[1][t];
                                    break;
                                }
                            }
                            int idx = activeSprites.size() - 1;
                            // Searches from the newest sprite back for one with state[11] of 2 and
                            // the looked-up type.
                            while (idx > 0 && ((found = (Sprite) activeSprites.elementAt(idx)).state[11] != 2 || found.type != GameEngine.spriteTypes[typeIndex])) {
                                found = null;
                                idx--;
                            }
                            found.setTileY(spawnY);
                            found.setTileX(spawnX);
                            break;
                        }
                        case 2: {
                            Sprite found = null;
                            short typeIndex = 0;
                            for (int t = 0; t < typeLists[1].length; t++) {
                                if ((GameEngine.spriteTypes[typeLists[1][t]] >> 4 & 63) == kindId) {
                                    typeIndex = typeLists[1][t];
                                    break;
                                }
                            }
                            int idx = activeSprites.size() - 1;
                            while (idx >= 0 && ((found = (Sprite) activeSprites.elementAt(idx)).state[11] != 2 || found.type != GameEngine.spriteTypes[typeIndex])) {
                                found = null;
                                idx--;
                            }
                            if (found != null) {
                                // The found sprite takes y as its new id and x as its facing. The
                                // view is marked for redraw even when none is found.
                                found.state[7] = (byte) spawnY;
                                found.setAction(spawnX, 0);
                                addSprite(found);
                            }
                            dirtyMask = 3;
                            break;
                        }
                        case 3:
                            cmd.owner.despawn();
                            break;
                    }
                    break;

                case 14:
                    // Writes a bit field of one bitmap cell.
                    int bitColumn = (gridData[cmd.x][i] >> 14) & 63;
                    int bitRow = (gridData[cmd.x][i] >> 8) & 63;
                    int bitField = (gridData[cmd.x][i] >> 6) & 3;
                    int bitValue = gridData[cmd.x][i] & 63;
                    int mask;
                    // The field picks a mask from bitMasks and a shift from flags[field + 1]; a
                    // zero mask writes nothing.
                    if (bitField >= 0 && bitField <= 4 && (mask = bitMasks[bitField]) != 0) {
                        byte shift = flags[bitField + 1];
                        // Cells outside the bitmap are ignored.
                        if (bitColumn >= 0 && bitRow >= 0 && bitRow < bitmap.length && bitColumn < bitmap[bitRow].length) {
                            int masked = bitValue & mask;
                            // The old field is cleared before the new one is ORed in. With mask 7
                            // and shift 3, value 13 is cut to 5 and stored as 40 in bits 3-5.
                            bitmap[bitRow][bitColumn] &= ~(mask << shift);
                            bitmap[bitRow][bitColumn] |= masked << shift;
                        }
                    }
                    break;
            }

            // Movers gathered by action 9 modes 0 and 4 stay in cmd.children across action 9
            // entries only, so a later mode 1 can plan paths for all of them. Any other action
            // empties the list.
            if (action != 9) {
                cmd.children.removeAllElements();
            }

        }

        // The command is dropped only when every entry has been consumed. A break or an early
        // return leaves it in the queue with its saved position.
        if (cmd.count == gridData[cmd.x].length) {
            commands.removeElement(cmd);
            player.unfreeze();
            cmd.children.removeAllElements();
            if (commands.size() == 0) {
                busy = false;
            }
        }

        return result;
    }

    // Whether the script has an entry of trigger kind 1 or 4 matching the given kind and level.

    static boolean matchesEntry(int[] values, int kind, int level) {
        // A missing script or a level of 8 or more never matches.
        if (values == null || level >= 8) {
            return false;
        }

        boolean result = false;
        for (int i = 0; i < values.length; i++) {
            if (((values[i] >> 28) & 15) != kind) {
                continue;
            }

            int filter = (values[i] >> 24) & 15;
            if (filter == 0 || filter == level) {
                // Only kinds 1 and 4 can match; asking for any other kind returns false after the
                // scan.
                if (kind == 4 || kind == 1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


}
