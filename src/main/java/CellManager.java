/**
 * Keeps a table of sprite cells, with the player as a WorldScreen in slot 0. Lookups return a cell
 * that matches a key and an NPC flag, or else a free slot. refreshAll runs each cell's command,
 * and refreshCells draws the cells row by row. playerKey is static, so every instance shares it;
 * setPlayerKey updates it and the slot-0 cell's key together. cells starts as null, so it must be
 * assigned before any call: the guarded methods then return null or do nothing, and the others
 * throw.
 */
public class CellManager {
    protected UnitTable cells;
    protected static char playerKey;

    protected CellManager() {
        cells = null;
    }

    protected SpriteActor findNpcCell(char c) {
        return findCellWithFlag(c, (byte) 0);
    }

    protected SpriteActor findActorCell(char c) {
        return findCellWithFlag(c, (byte) 1);
    }

    /**
     * Slot 0 is the player, so both scans start at 1. Flag 0 matches an NPC cell holding c and
     * flag 1 any other. With no match, the first cell that is not occupied is returned. Any
     * exception, including a null table, gives null.
     */
    protected SpriteActor findCellWithFlag(char c, byte flag) {
        SpriteActor cell;
        try {
            short i = 1;
            // The size is read once, so cells added during the scan are not visited.
            for (short size = cells.size; i < size; i++) {
                cell = cells.getUnit(i);
                if (cell.key == c && (0 == flag && cell.isNpc || 1 == flag && !cell.isNpc)) {
                    return cell;
                }
            }
            i = 1;
            for (short size = cells.size; i < size; i++) {
                cell = cells.getUnit(i);
                // Any cell whose state is anything other than ACTOR_VISIBLE counts as free.
                if (cell.actorState != Constants.ACTOR_VISIBLE) {
                    return cell;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    protected void setPlayerKey(char key) {
        playerKey = key;
        // This has no try block, so a null table or an empty slot 0 throws to the caller.
        cells.getUnit((short) 0).key = key;
    }

    protected WorldScreen getPlayer() {
        return (WorldScreen) cells.getUnit((short) 0);
    }

    protected void refreshAll() {
        try {
            short i = 0;
            // The loop starts at 0, so the player is processed too; an exception in one cell
            // silently skips every cell after it.
            for (short size = cells.size; i < size; i++) {
                cells.getUnit(i).processCommand();
            }
        } catch (Exception e) {
        }
    }

    protected void applyToPlayer(int keyCode) {
        ((WorldScreen) cells.getUnit((short) 0)).handleKey(keyCode);
    }

    protected void resetCells() {
        // Slot 0 is skipped, so the player keeps its state and NPC flag.
        short i = 1;
        for (short size = cells.size; i < size; i++) {
            SpriteActor cell = cells.getUnit(i);
            cell.actorState = Constants.ACTOR_STATE_RESET;
            cell.isNpc = false;
        }
    }

    protected void refreshCells() {
        SpriteActor cell;
        try {
            SpriteActor player = cells.getUnit((short) 0);
            short row = 0;
            // Drawing goes by row, so cells with a larger gridY are painted later and cover those
            // above them. The player is drawn after the other cells of its row, so it appears on
            // top: with rows 3 and the player and one cell both at gridY 1, the cell renders first
            // and then the player. A cell with a gridY outside 0 to rows-1 is never drawn.
            for (; row < Wonder.loadingScreen.rows; row++) {
                short i = 1;
                for (short size = cells.size; i < size; i++) {
                    cell = cells.getUnit(i);
                    if (cell.gridY == row) {
                        cell.render();
                    }
                }
                if (player.gridY == row) {
                    player.render();
                }
            }
        } catch (Exception e) {
        }
    }
}
