/**
 * Fixed-size queue of shorts whose read and write indexes only grow; they are set back to 0 when
 * the queue is found empty. push stores a value only while enabled is false, which is between halt
 * and resume. pop returns Constants.QUEUE_EMPTY when nothing is left, and popWait polls every 100
 * ms until a value arrives.
 */
public class ShortQueue {
	
	private short[] buffer;
	
	private short readIndex;
	
	private short writeIndex;
	
	protected short count;
	
	private boolean enabled;
	
	protected ShortQueue() {
		
		// Ten spare slots beyond QUEUE_SIZE. A write past the end throws inside push, and that
		// value is dropped.
		this.buffer = new short[Constants.QUEUE_SIZE + 10];
		
		this.readIndex = 0;
		
		this.writeIndex = 0;
		
		this.count = 0;
		
		this.enabled = true;
		
	}
	
	protected void halt() {
		
		// halt has no effect once writeIndex has reached QUEUE_SIZE.
		if (this.writeIndex < Constants.QUEUE_SIZE) {
			
			this.enabled = false;
			
		}
		
	}
	
	protected void resume() {
		
		this.enabled = true;
		
	}
	
	protected void push(short cp) {
		
		try {
			
			if (false == this.enabled) {
				
				if (0 == this.count) {
					
					this.readIndex 	 = 0;
					
					this.writeIndex  = 0;
				
					this.buffer[this.writeIndex] = cp;
						
					this.count = 1;
					
				}
				
				else {
					
					this.writeIndex++;
					
					this.buffer[this.writeIndex] = cp;
					
					this.count++;
					
				}
				
			}
		} 
		
		catch (Exception e){			
			
		}
		
	}
	
	protected short pop() {
		
		try {
		
			short cp;
			
			if (this.count > 0) {
				
				cp = this.buffer[this.readIndex];
				
				this.readIndex++;
				
				this.count--;
				
				return cp; 
				
			}
			
			else {
						
				this.writeIndex  = 0;			
				
				this.readIndex 	 = 0;
				
				return Constants.QUEUE_EMPTY;
				
			}
		} 
		
		catch (Exception e){	
		
			return Constants.QUEUE_EMPTY;
			
		}
		
	}
	
	protected short popWait() {
		
		if (this.count > 0) {
			
			return this.pop();
			
		}
		
		do {
			
			try {
				
				Thread.sleep(100);
				
			} 
			
			catch (Exception e){}			
			
		}
		while (this.count <= 0);
		
		return this.pop();
		
	}
	
	protected boolean hasData() {
		
		// A halted queue reports data even when count is 0.
		if (this.count > 0 || false == this.enabled) {
			
			return true;
			
		}
		
		return false;
		
	}
	
}
