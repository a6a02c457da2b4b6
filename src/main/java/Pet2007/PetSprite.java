/*
 * Holds one sprite on the tile map. The byte state array keeps tile coordinates (0-1), start tile
 * (2-3), frame (6), animation index (7, negative meaning none), script index (8), direction (9)
 * and interpolation (10), while pos keeps screen coordinates. setFrames or reset installs frames
 * and clears the animation, and setDirection then selects animation d. updateOnScreen compares the
 * sprite's bounds with the view and calls handleTrigger when visibility flips. load and save read
 * and write pos and state in the same order.
 */
package Pet2007;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class PetSprite {
	
	protected int[][] frames;		// Animation frames.
	protected int packed;				// Packed hit-box half sizes (bits 16-31) and flags.
	protected byte[] state;			// General state; meaning depends on type.
	static int[] emptyArray = new int[0];
	protected short[] pos;			// Position (x, y) and extra values.
	protected GameState world;
	protected int[] path;
	protected short[] rect = new short[] {0,0,0,0};
	protected boolean onScreen;
	
	public PetSprite(GameState w, int posSize, int stateSize){
		
		world = w;
		if (posSize <= 0) posSize = 3;
		if (stateSize <= 0) stateSize = 12;
		
		pos = new short[posSize];
		state = new byte[stateSize];
		// A negative animation index means none is chosen, so draw skips the sprite and
		// collidesWith ignores it until setDirection sets one.
		state[7] = -1;
	}
	
	// Helpers.
	// Orders the four directions by how well they point towards (x, y).
	final void computeDirection(byte[] dir, int x, int y) {
		
		// Multiplies the offset from pos by ten before converting to a tile, so a target 5 px
		// right becomes pos[0]+50, and then measures that tile against state[0..1].
		x = x - pos[0];
		x = x * 10 + pos[0];
		y = y - pos[1];
		y = y * 10 + pos[1];
		
		short[] tp = world.convertPosition(x, y, null, true);
		
		x = tp[0] - state[0];
		y = tp[1] - state[1];
		
		// The dominant axis comes first and its opposite last, and ties go to the horizontal axis;
		// a tile offset of (1,-3) gives dir {2,1,3,0}.
		if (Math.abs(y) > Math.abs(x)) {
			if (y > 0) {dir[0] = 0; dir[3] = 2;}
			else {dir[0] = 2; dir[3] = 0;}
			if (x > 0) {dir[1] = 1; dir[2] = 3;}
			else {dir[1] = 3; dir[2] = 1;}
		}
		else {
			if (x > 0) {dir[0] = 1; dir[3] = 3;}
			else {dir[0] = 3; dir[3] = 1;}
			if (y > 0) {dir[1] = 0; dir[2] = 2;}
			else {dir[1] = 2; dir[2] = 0;}
		}
	}
	
	final int[] getLastFrame() {
		
		if (frames == null) return null;
		return frames[frames.length - 1];
	}
	
	final int computeScore(int type) {
		
		if (type < 2) return pos[1];
		else return (100 * state[1]) + 100 - state[0];
	}
	
	final boolean collidesWith(short[] box) {
		
		// Half sizes come from bits 16-23 (hx) and bits 24-31 (hy).
		int hx = (packed >> 16) & 0xFF;
		int hy = (packed >> 24) & 0xFF;
		
		// Without frames the box is half of world.tiles[10] and [11] plus 2; with frames, a sprite
		// that has no animation never collides.
		if (frames == null) {
			hx = (world.tiles[10] >> 1) + 2;
			hy = (world.tiles[11] >> 1) + 2;
		}
		else if (isIdle(false)) return false;
		
		short[] center = world.convertPosition(pos[0], pos[1], null, false);
		
		// Test.
		return PetCanvas.intersects(box, new short[] {
			(short)(center[0] - hx), (short)(center[1] - hy),
			(short)(center[0] + hx), (short)(center[1] + hy)
		});
	}
	
	// Animation.
	final boolean updateOnScreen(short[] view) {
		
		boolean shown;
		
		// Frameless sprites are shown when their tile lies inside mapView[2..5], widened by one
		// tile.
		if ((shown = (state[7] >= 0 || frames == null))) {
			
			if (frames == null) {
				shown = state[0] >= world.mapView[2] - 1 && state[0] < world.mapView[4] + 1;
				shown &= state[1] >= world.mapView[3] - 1 && state[1] < world.mapView[5] + 1;
			}
			else {
				
				int x = pos[0] + world.mapView[6]; int y = pos[1] + world.mapView[7];
				short[] spriteRect = new short[] {0,0,0,0};
				
				try {
					int[] anim = this.frames[state[7]];
					// Clamps the frame so that an overrun holds on the last entry.
					int frame = Math.min(state[6], anim.length - 1);
					
					world.canvas.computeSpriteBounds(x, y, anim[frame], spriteRect, -1);
					shown = PetCanvas.intersects(view, spriteRect);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					shown = true;
				}
			}
		}
			
		if (onScreen != shown) {
			// Only a change in visibility notifies handleTrigger, and never for animation 0.
			if (state[7] > 0) if (shown) handleTrigger(5, 0); else handleTrigger(12, 0);
			onScreen = shown;
		}
		return shown;
	}
	
	private boolean isIdle(boolean ignoreLast) {
		
		if (state[7] < 0) return true;
		else if (ignoreLast) {
			// Bits 4-9 of packed hold the kind; kinds 6 and above count as idle.
			int kind = (packed >> 4) & 0x3F;
			if (kind >= 6) return true;
		}
		return false;
	}
	
	void draw(Graphics g, short[] area) {
		
		// Drawing is skipped when there is no animation and in world modes 3 and 11 to 17.
		if (state[7] < 0 || world.mode == 3 || (world.mode >= 11 && world.mode <= 17)) return;
		else {
			int x = pos[0] + world.mapView[6];
			int y = pos[1] + world.mapView[7];
			int frame = Math.min(state[6], frames[state[7]].length - 1);
			
			world.canvas.drawSpriteSet(g, frames[state[7]], x, y, frame, -1, area);
		}
	}
	
	// IO
	final void load(DataInputStream in) throws Exception {
		
		// Replaces pos with a newly read array, then fills the existing state buffer, mirroring
		// save.
		pos = (short[])PetCanvas.readArray(in, 0, 2);
		in.read(state);
	}
	
	final void save(DataOutputStream out) throws Exception {
		
		PetCanvas.writeArray(out, pos, 2);
		out.write(state);
	}
	
	// State Control
	boolean handleTrigger(int trigger, int action) {
		return false;
	}
	
	// No sprite takes pointer events.
	boolean handlePointer(int x, int y) {
		return false;
	}
	
	final void setDirection(int d, int interpolation) {
		
		// Values above 3 pick a random direction from 0 to 3.
		if (d > 3) d = world.nextRandom(4);
		
		state[9] = (byte)d;
		state[10] = (byte)interpolation;
		path = null;
		
		// Animation index equals direction and restarts at frame 0; frameless sprites stay without
		// an animation.
		if (frames == null) state[7] = -1;
		else {state[6] = 0; state[7] = (byte)d;}
	}
	
	final void setFrames(int[][] frames, int packed, int scriptIndex) {
		
		onScreen = false;
		path = null;
		state[8] = (byte)scriptIndex;
		state[7] = -1;
		this.frames = frames;
		
		if (frames != null) {
			this.packed = packed;
			state[11] = 2;
			
			// Stores in rect the bounds of animation 0's last entry, placed at the origin.
			world.canvas.computeSpriteBounds(0, 0, this.frames[0][this.frames[0].length - 1], rect, 1);
		}
		pos[2] = 0;
	}
	
	final void reset(int x, int y, int[][] frames, int packed, int scriptIndex) {
		
		// The start tile and the current tile both become (x, y), and pos then receives that
		// tile's screen position.
		state[0] = state[2] = (byte)x;
		state[1] = state[3] = (byte)y;
		onScreen = false;
		path = null;
		
		world.getTileScreenPos(state[2], state[3], pos);
		
		// Animation:
		state[8] = (byte)scriptIndex;
		state[7] = -1;
		this.frames = frames;
		
		if (frames != null) {
			this.packed = packed;
			state[11] = 2;
			
			world.canvas.computeSpriteBounds(0, 0, this.frames[0][this.frames[0].length - 1], rect, 1);
		}
		pos[2] = 0;
	}
}
