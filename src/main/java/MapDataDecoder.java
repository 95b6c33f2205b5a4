/**
 * Reads one map record from a char array, first passing it to MapStore.saveRecord and then
 * decoding it into shared game state. Fields are read in order: map id, columns and rows, packed
 * tiles, two counted text fields, labels for MapMarkers, then NPC records placed into cells found
 * through Wonder.world. pos advances as each field is consumed. It is returned as the index just
 * past what was read, or where decoding stopped early.
 */
public class MapDataDecoder {
	
	protected MapDataDecoder() {
		
	}
	
	/**
	 * extra is the start index in data; both the save and the decode begin there.
	 */
	protected short decode(short dataCategory, char[] data, short extra, char[] cache) {
		
		MapStore.saveRecord(data, extra);
		
		return this.decodeBody(dataCategory, data, extra, cache);
		
	}
	
	/**
	 * Every exit, including an exception, passes through the finally block, which returns pos as
	 * reached so far; the caller gets no other sign of how far decoding got.
	 */
	protected short decodeBody(short dataCategory, char[] data, short pos, char[] cache) {
		
		short			i;   
		short 			j;
		
		char			length;   

		short 			mapCols;
		short 			mapRows;
		
		SpriteActor   	npc;
		
		short 			npcType; 

		byte[]			pair = new byte[2];

		try {
			
			try {
				
				char			value;
		 
				// Cells are reset before anything is read, so NPCs from the previous map are gone
				// even when decoding stops early.
				Wonder.world.resetCells();
				
				// the first char is skipped
				
				pos ++;
				
				length = data[pos ++];
				
				Constants.mapId = (short)length;
				
				// map columns
				
				mapCols = (short)data[pos ++];
				
				// map rows
				
				mapRows = (short)data[pos ++];
				
				// the tiles must be present in the data that follows
				
				if (mapCols < 0 || mapRows < 0 || mapRows * (mapCols / 2) > data.length - pos) {
					
					// Each row takes mapCols/2 chars. For example, 20 columns and 15 rows need 150
					// chars after pos; with fewer, the method returns here with Constants.mapId
					// already set.
					return pos;
					
				}
				
				// The first map creates the TileMap. Later maps reuse the existing one and switch
				// the state to stateGame.
				if (null == Wonder.loadingScreen) {
					
					Wonder.loadingScreen = new TileMap(mapCols, mapRows);
					
				}
				
				else
				{			
					
					Wonder.state = Constants.stateGame;
					
				}
				
				// Two tiles are packed per char, so an odd column count leaves the last column of
				// each row unwritten.
				int ncol = mapCols / 2;
				
				pair = new byte[2];
				
				// map tiles
				
				if (mapCols != Wonder.loadingScreen.cols || mapRows != Wonder.loadingScreen.rows) {

					// The tile array is reallocated only when the size changes; otherwise the old
					// array is overwritten in place.
					Wonder.loadingScreen.tiles = new byte[mapRows][mapCols];
					
				}
				
				Wonder.loadingScreen.cols = mapCols;
				
				Wonder.loadingScreen.rows = mapRows;
				
				Wonder.loadingScreen.widthPx = (short)(Wonder.loadingScreen.cols * GameConfig.tileWidth);
				
				Wonder.loadingScreen.heightPx = (short)(Wonder.loadingScreen.rows * GameConfig.tileHeight);
				
				for (i = 0; i < Wonder.loadingScreen.rows; i ++) {
					
					j = 0;
					
					for (int k = 0; k < ncol; k ++) {
						
						value = data[pos ++];
						
						// Codec.charToBytes fills pair with two tile values, which go into columns
						// j and j+1.
						Codec.charToBytes(value, pair);
						
						Wonder.loadingScreen.tiles[i][j] = pair[0];
						j ++;
						Wonder.loadingScreen.tiles[i][j] = pair[1];
						j ++;
						
					}
					
				}							
				
				length = data[pos ++];
				
				// At most the buffer length minus 1 chars are copied, because slot 0 holds the
				// copied count, but pos still skips the full length. For example, length 30 into a
				// 21-slot buffer copies 20 chars and advances pos by 30.
				int copyLength = Math.min((int)length, Wonder.loadingScreen.nameBuffer.length - 1);
				
				Wonder.loadingScreen.nameBuffer[0] = (char)copyLength;
				
				System.arraycopy(data, pos, Wonder.loadingScreen.nameBuffer, 1, copyLength);
				
				pos += (int)length;
				
				length = data[pos ++];
				
				copyLength = Math.min((int)length, Wonder.loadingScreen.labelBuffer.length - 1);
				
				Wonder.loadingScreen.labelBuffer[0] = (char)copyLength;
				
				System.arraycopy(data, pos, Wonder.loadingScreen.labelBuffer, 1, copyLength);
				
				pos += (int)length;
				
				// text labels
				
				value = data[pos ++];
				
				// j keeps the label count because value is reused inside the loop.
				j = (short)value;
				
				// each label takes at least four chars of the data
				
				if (value * 4 > data.length - pos) {
					
					return pos;
					
				}
				
				// ensureCapacity receives the count before the loop adds that many entries.
				MapMarkers.ensureCapacity(value);
				
				for (int k = 0; k < j; k ++) {
					
					value = data[pos ++];
					
					char labelX = data[pos ++];
					
					char labelY = data[pos ++];
					
					char labelLength = data[pos ++];
					
					// The label text is passed as its start position in data plus its length, and
					// pos then steps over it.
					MapMarkers.addEntry(value, labelX, labelY, data, (char)pos, labelLength);
					
					pos += labelLength;
					
				}
				
				// load NPC data
				
				value = data[pos ++];
				
				npcType = (short)value;
				
				npc = null;
				
				for (int k = 0; k < npcType; k ++) {
					
					value = data[pos ++];
																			
					// A found cell is filled in place from the record: state, grid position,
					// flags, then name and text.
					npc = Wonder.world.findNpcCell(value);
					
					if (null != npc) {
						
						npc.key	= value;
						
						npc.isNpc 		 = true;						
						
						value = data[pos ++];
						
						npc.setState((short)value);
						
						npc.actorState	= Constants.ACTOR_PLACED;
						
						npc.selectFrame();	
											
						// Java evaluates arguments left to right, so the first char read is passed
						// as the first argument.
						npc.setGridPos((short)data[pos ++], (short)data[pos ++]);
						
						npc.npcFlags = data[pos ++];
						
						length = data[pos ++];
						
						int cpyln = (int)length;
						
						// Name copies are capped at 20 chars and text at 100, and also at each
						// buffer's size minus its count slot.
						if (cpyln > 20) {
							
							cpyln = 20;
							
						}
						
						cpyln = Math.min(cpyln, npc.nameBuffer.length - 1);
						
						npc.nameBuffer[0] = (char)cpyln;
						
						System.arraycopy(data, pos, npc.nameBuffer, 1, cpyln);						
						
						pos += (int)length;
												
						length = data[pos ++];
						
						cpyln = (int)length;
						
						if (cpyln > 100) {
							
							cpyln = 100;
							
						}
						
						cpyln = Math.min(cpyln, npc.textBuffer.length - 1);
						
						npc.textBuffer[0] = (char)cpyln;
						
						System.arraycopy(data, pos, npc.textBuffer, 1, cpyln);						
						
						pos += (int)length;
						
					}
					
					else {
						
						// no free cell for this NPC: skip the rest of its record
						
						pos += 4;
						
						// pos += 4 steps over state, the two grid chars and flags. Each of the
						// next two steps passes a length char plus that many chars. For example,
						// lengths 3 and 10 advance pos by 4 + 4 + 11 = 19.
						pos += data[pos] + 1;
						
						pos += data[pos] + 1;
						
					}
					
				}
				
				System.gc();
				
				return pos;
				
			}
			
			catch (Exception e){			
				
				e.printStackTrace();
				
				System.out.println("CMI" + e.getMessage());
				
			}
			
			return pos;
			
		}
		
		finally {
			
			return pos;
			
		}
		
	}
	
}
