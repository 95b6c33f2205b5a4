/*
 * Shows a centred splash image on a white background, then after one second a second image, and
 * two seconds after that switches the display to Wonder.menuCanvas. While being constructed it
 * also prepares shared game assets. It cuts the map sheet into tile images, loads the sprite
 * sheet, builds the unit table into Wonder.world and fills SpriteActor.frameTable. begin starts
 * the chain. Each step runs on its own Timer, held in the shared timer field, and each task
 * cancels that timer when it finishes.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
	
    private Timer timer = null;
    private Image splashImage;
    
	public SplashCanvas() {
		
		try {
			
			// Load failures are swallowed; splashImage then stays null, paint's catch hides the
			// resulting failure, and nothing is drawn.
			this.splashImage = Image.createImage("/resource/img/splash.png");
			
			this.loadTiles();
		}
		
		catch (Exception e) {
			
		}
		
	}
	
	public void paint(Graphics g) {
		
		try {
			
			// Centre offsets; an image wider than the canvas gives a negative x, and the cast to
			// short keeps it.
			short x = (short)((this.getWidth() - this.splashImage.getWidth()) / 2);
			
			short y = (short)((this.getHeight() - this.splashImage.getHeight()) / 2);
			
			Painter.setGraphics(g);
			
			Painter.setColor((short)255, (short)255, (short)255);
			
			Painter.fillRect((short)0, (short)0, (short)this.getWidth(), (short)this.getHeight());
			
			Painter.drawImage(this.splashImage, x, y);
			
		}
		
		catch (Exception e) {
			
		}
		
	}
	
	public void begin() {
		
		this.scheduleSecondSplash();
		
	}
	
	private void scheduleSecondSplash() {

		TimerTask task = new TimerTask(){
			
            public void run() {
            	
            	try {
            		
            		// Swaps in the second image and repaints. If that load fails the first image
            		// stays, and the timer is still cancelled and the final step scheduled.
            		setSplashImage(SplashCanvas.this, Image.createImage("/resource/img/splash2.png"));
            		
            		repaint();
            		
            	}
            	
            	catch (Exception e) {
            		
            	}
            	
            	timer.cancel();
            	
            	triggerGameStart(SplashCanvas.this);
            }
        };
        
        // The Timer is stored before schedule, so the task's timer.cancel() reaches this same
        // timer.
        timer = new Timer();
        timer.schedule(task, 1000);
        
    }
    
    private void scheduleGameStart() {

        TimerTask task = new TimerTask(){
            public void run(){
            	
            	Wonder.display.setCurrent(Wonder.menuCanvas);
            	
            	timer.cancel();
            	
            }
        };
        
        timer = new Timer();
        timer.schedule(task, 2000);
        
    }
    
    private void loadTiles() {
    	
    	try {
    		
    		Image bigImage = Image.createImage("/resource/img/maps.png");
        	
        	// Makes 40 tiles from a sheet of 5 rows by 8 columns, numbered row by row. Each tile
        	// is drawn with the sheet shifted by its column and row and clipped to one tile. For
        	// example, index 10 is i=1, j=2, drawn at (-2 tileWidth, -1 tileHeight).
        	TileMap.tileImages = new Image[40];
        	
        	short  index = 0;
        	
        	for (short i = 0; i < 5; i ++) {
            	
            	for (short j = 0; j < 8; j ++) {
            		
            		TileMap.tileImages[index] = Image.createImage(GameConfig.tileWidth, GameConfig.tileHeight);
            		
            		Painter.setGraphics(TileMap.tileImages[index].getGraphics());
            		
            		Painter.setClip(
            			(short)0, 
            			(short)0, 
            			(short)GameConfig.tileWidth, 
            			(short)GameConfig.tileHeight);
            		
            		Painter.drawImage(bigImage, (short)(-j * GameConfig.tileWidth), (short)(-i * GameConfig.tileHeight));
                	
            		index ++;
            		
            	}
            	
            }
            
            SpriteActor.spriteSheet = Image.createImage("/resource/img/roles.png");
            
        	UnitTable units = new UnitTable(Constants.UNIT_COUNT);
    		SpriteActor  unit;
    		
    		for (short i = 0; i < Constants.UNIT_COUNT; i ++) {
    			
    			if (0 == i) {
    				
    				// Slot 0 gets a WorldScreen and the others a plain SpriteActor. All get five
    				// frames, pixel position 0, offsets of one frame size and a move step of half
    				// a tile width.
    				unit = new WorldScreen();
    				
    			}
    			
    			else {
    				
    				unit = new SpriteActor();
    				
    			}
    			
				unit.frames 	= new TileCoord[5];						
				
				for (short j = 0; j < 5; j ++) {
					
					unit.frames[j] = new TileCoord(GameConfig.FRAME_WIDTH, GameConfig.FRAME_HEIGHT);
					
				}					
				
				unit.pixelX = 0;
				
				unit.pixelY = 0;
				
				unit.offsetX = GameConfig.FRAME_WIDTH;
				
				unit.offsetY = GameConfig.FRAME_HEIGHT;
				
				unit.moveStep = (short)(GameConfig.tileWidth / 2);
				
				units.setUnit(unit, i);
							
    		}
    													
    		Wonder.world.cells = units;
    		
    		// getPlayer is called only after the new table has been stored in Wonder.world.cells.
    		Wonder.world.getPlayer().actorState = Constants.ACTOR_PLAYER_START;
    		
    		// Row 0 is left null. Rows 1 and 2 each get four distinct frame indexes, 0-3 and 4-7.
    		// Every later row uses one index for all four entries, starting at 8, so row 3 uses 8
    		// and row 4 uses 9.
    		SpriteActor.frameTable = new TileCoord[Constants.UNIT_COUNT][4];

    		index = 0;
    		
    		for (short i = 1; i < 3; i ++) {
    			
    			for (short j = 0; j < 4; j ++) {
    				
    				SpriteActor.frameTable[i][j] = new TileCoord(GameConfig.FRAME_WIDTH, GameConfig.FRAME_HEIGHT);
    				
    				SpriteActor.frameTable[i][j].locate(index);
    				
    				index ++;
    				
    			}
    			
    		}
    		
    		for (short i = 3; i < Constants.UNIT_COUNT; i ++) {
    			
    			for (short j = 0; j < 4; j ++) {
    			
    				SpriteActor.frameTable[i][j] = new TileCoord(GameConfig.FRAME_WIDTH, GameConfig.FRAME_HEIGHT);
    				
    				SpriteActor.frameTable[i][j].locate(index);
    			
    			}
    			
    			index ++;
    			
    		}
    		
    	}
    	
    	catch (Exception e) {
    		
    	}
    	
    }
    
    /**
     * Static setter called from the timer task; it returns the image it stored.
     */
    public static Image setSplashImage(SplashCanvas canvas, Image image) {
    	
    	canvas.splashImage = image;
    	
    	return image;
    	
    }
    
    public static void triggerGameStart(SplashCanvas canvas) {
    	
    	canvas.scheduleGameStart();
    	
    }
    
}
