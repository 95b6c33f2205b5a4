/**
 * Fixed-size array of SpriteActor slots, set and read by index. size records the capacity given at
 * construction, and an index outside it throws ArrayIndexOutOfBoundsException.
 */
public class UnitTable {

	protected short size;
	
	private SpriteActor[] units;
	
	protected UnitTable(short total) {
		
		this.size = total;
		
		this.units = new SpriteActor[total];
		
	}
	
	protected SpriteActor getUnit(short index) {
		
		return this.units[index];
		
	}
	
	protected void setUnit(SpriteActor unit, short index) {
		
		units[index] = unit;
		
	}
	
}
