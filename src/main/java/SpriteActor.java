/*
 * Models one map character: grid cell, pixel position, facing and current sprite frame, drawn from
 * a sprite sheet and frame table that all instances share. The move methods update the grid cell
 * at once and queue a set-position command plus two step commands. processCommand consumes one
 * queued command per call, so the pixel position catches up over later calls. render draws the
 * current frame and name relative to the Hud view, and moves the PENDING state on to SHOWN after
 * one pass.
 */
import javax.microedition.lcdui.Image;

public class SpriteActor {
	protected short stateIndex;

	protected short pixelX;

	protected short pixelY;

	protected short offsetY;

	protected short offsetX;

	protected short moveStep;

	protected short gridX;

	protected short gridY;

	protected static Image spriteSheet;

	/**
	 * Indexed by the direction constants; it must be assigned before setState or setFacing index
	 * into it.
	 */
	protected TileCoord[] frames;

	protected TileCoord currentFrame;

	protected short facing;

	protected static TileCoord[][] frameTable;

	/**
	 * Holds commands and their arguments as shorts; only processCommand consumes it.
	 */
	protected ShortQueue commandQueue;

	protected short actorState;
	protected char key;
	
	
	/**
	 * nameBuffer has room for up to 20 characters and textBuffer for up to 99 after the length
	 * slot.
	 */
	protected char[] nameBuffer; 
	protected char[] textBuffer;
	
	protected boolean isNpc = false;
	protected char npcFlags = 0;
	
	/**
	 * While this is set and no Wonder timer runs, render outlines the sprite in red; the first
	 * render with a timer active clears it.
	 */
	protected boolean drawPending = false;

	protected SpriteActor() {
		commandQueue = new ShortQueue();

		nameBuffer = new char[21]; 
		textBuffer = new char[100]; 
		actorState = Constants.ACTOR_IDLE;

		isNpc = false; 
		npcFlags = 0; 
		// Both buffers store the text length in element 0, followed by the characters
		String text = "你好";
		textBuffer[0] = (char) text.length();
		System.arraycopy(text.toCharArray(), 0, textBuffer, 1, text.length()); 
		
		text = "临时工";
		nameBuffer[0] = (char) text.length();
		System.arraycopy(text.toCharArray(), 0, nameBuffer, 1, text.length()); 
		
	}

	protected void selectFrame() {
		// Shows the downward frame whatever the current facing.
		currentFrame = frames[Constants.DIR_DOWN];
	}

	protected void setState(short state) {
		try {
			stateIndex = state;
			// Row state of frameTable gives four frames in the order down, left, right, up. An
			// exception, such as a missing row, is swallowed and leaves the slots already copied
			// in place.
			frames[Constants.DIR_DOWN] = frameTable[state][0];
			frames[Constants.DIR_LEFT] = frameTable[state][1];
			frames[Constants.DIR_RIGHT] = frameTable[state][2];
			frames[Constants.DIR_UP] = frameTable[state][3];

			currentFrame = frames[Constants.DIR_DOWN];
		} catch (Exception e) {}
	}

	protected void processCommand() {
		// NPCs never consume their queue.
		if (isNpc)
			return;
		int commandCount = 0;
		try {
			short command = commandQueue.pop();
			// A CMD_NONE result ends the call without moving.
			if (command == Constants.CMD_NONE)
				return;
			if (command == Constants.CMD_UP)
				stepUp();
			else if (command == Constants.CMD_RIGHT)
				stepRight();
			else if (command == Constants.CMD_DOWN)
				stepDown();
			else if (command == Constants.CMD_LEFT)
				stepLeft();
			else if (command == Constants.CMD_SET_POS) {
				// The two coordinates pushed after CMD_SET_POS are read here with popWait, so the
				// whole set-position command is consumed in one call.
				pixelX = commandQueue.popWait();
				pixelY = commandQueue.popWait();
			}
		} catch (Exception e) {}
	}

	protected void render() {
		if (isNpc && stateIndex == 0)
			return;
		if (actorState == Constants.ACTOR_VISIBLE || actorState == Constants.ACTOR_PENDING) {
			// offsetX and offsetY serve as the sprite's extent in the off-screen test below.
			short rightEdge = (short) (pixelX + offsetX);
			short bottomEdge = (short) (pixelY + offsetY);
			try {
				// Skip drawing when the sprite lies outside the visible view
				if (pixelX > Hud.offsetX + Hud.viewWidth || rightEdge < 0 || pixelY > Hud.offsetY + Hud.viewHeight || bottomEdge < 0) {
					if (!isNpc) {}
				} else if (Constants.stateGame == Wonder.state || Constants.STATE_BATTLE == Wonder.state) {
					try {
						Painter.drawFrame(spriteSheet, currentFrame, (short) (pixelX - Hud.offsetX), (short) (pixelY - Hud.offsetY));
						if (drawPending && !Wonder.isTimerActive()) { 
							Painter.setColor((short) 255, (short) 0, (short) 0); 
							Painter.drawRect((short) (pixelX - Hud.offsetX), (short) (pixelY - Hud.offsetY), GameConfig.FRAME_WIDTH, GameConfig.FRAME_HEIGHT); 
						}
						else {
							drawPending = false;
						}
						// The name goes one tile below the sprite: a black copy shifted by one
						// pixel as a shadow, then the text in white for an NPC, blue otherwise.
						if (Wonder.isBusy()){	
							// Names are drawn only while Wonder.isBusy() returns true.
							if (isNpc) { 
								Painter.setColor((short) 0, (short) 0, (short) 0); 
								Painter.drawChars(nameBuffer, (short) 1, (short) nameBuffer[0], (short) (pixelX - Hud.offsetX + 1), (short) (pixelY - Hud.offsetY + GameConfig.tileHeight + 1));
								Painter.setColor((short) 255, (short) 255, (short) 255); 
								Painter.drawChars(nameBuffer, (short) 1, (short) nameBuffer[0], (short) (pixelX - Hud.offsetX), (short) (pixelY - Hud.offsetY + GameConfig.tileHeight));
							} else {
								Painter.setColor((short) 0, (short) 0, (short) 0); 
								Painter.drawChars(nameBuffer, (short) 1, (short) nameBuffer[0], (short) (pixelX - Hud.offsetX + 1), (short) (pixelY - Hud.offsetY + GameConfig.tileHeight + 1));
								Painter.setColor((short) 0, (short) 0, (short) 255); 
								Painter.drawChars(nameBuffer, (short) 1, (short) nameBuffer[0], (short) (pixelX - Hud.offsetX), (short) (pixelY - Hud.offsetY + GameConfig.tileHeight));
							}
						}
					} catch (Exception e) {}
				}
			} catch (Exception e) {}
			// A PENDING actor goes through one render and becomes SHOWN, even when it was off
			// screen.
			if (actorState == Constants.ACTOR_PENDING)
				actorState = Constants.ACTOR_SHOWN;
		}
	}

	protected void setGridPos(short gridX, short gridY) {
		this.gridX = gridX;
		this.gridY = gridY;
		// With 16-pixel tiles and a mapOriginY of 20, cell (2, 3) gives pixel (32, 68).
		pixelX = (short) (gridX * GameConfig.tileWidth);
		pixelY = (short) (gridY * GameConfig.tileHeight+ GameConfig.mapOriginY);
	}

	protected void markDone() {
		actorState = Constants.ACTOR_PENDING;
	}

	protected void enqueueMove(short repeatCount, short moveCount, short direction) {
		// repeatCount and moveCount serve as the destination column and row. For example,
		// moveRight(3, 4) sets the position to (3*tileWidth, 4*tileHeight + mapOriginY), and then
		// two steps of moveStep pixels each follow.
		short targetX = (short) (repeatCount * GameConfig.tileWidth);
		short targetY = (short) (moveCount * GameConfig.tileHeight + GameConfig.mapOriginY);

		// The set-position marker, both coordinates and two copies of the direction are all pushed
		// between halt and resume.
		commandQueue.halt();
		commandQueue.push(Constants.CMD_SET_POS);
		commandQueue.push(targetX);
		commandQueue.push(targetY);
		commandQueue.push(direction);
		commandQueue.push(direction);
		commandQueue.resume();
	}

	protected void moveUp(short repeatCount, short moveCount) {
		facing = Constants.DIR_UP;
		enqueueMove(repeatCount, moveCount, Constants.CMD_UP);
		// The grid cell changes when the move is queued, before any pixel step runs.
		gridY--;
	}

	protected void moveDown(short repeatCount, short moveCount) {
		facing = Constants.DIR_DOWN;
		enqueueMove(repeatCount, moveCount, Constants.CMD_DOWN);
		gridY++;
	}

	protected void moveLeft(short repeatCount, short moveCount) {
		facing = Constants.DIR_LEFT;
		enqueueMove(repeatCount, moveCount, Constants.CMD_LEFT);
		gridX--;
	}

	protected void moveRight(short repeatCount, short moveCount) {
		facing = Constants.DIR_RIGHT;
		enqueueMove(repeatCount, moveCount, Constants.CMD_RIGHT);
		gridX++;
	}

	protected void stepUp() {
		// Step methods move pixels only; the grid cell was already updated by the matching move
		// method.
		currentFrame = frames[facing];
		pixelY -= moveStep;
	}

	protected void stepRight() {
		currentFrame = frames[facing];
		pixelX += moveStep;
	}

	protected void stepDown() {
		currentFrame = frames[facing];
		pixelY += moveStep;
	}

	protected void stepLeft() {
		currentFrame = frames[facing];
		pixelX -= moveStep;
	}

	protected void setFacing(short facing) {
		// Takes a direction constant, which also serves as the index into frames.
		this.facing = facing;
		currentFrame = frames[this.facing];
	}

}
