/*
 * Map object that draws one animation frame, with an optional tinted rectangle behind it, and
 * reacts to triggers. draw picks the frame set from state[7] and the frame from state[6].
 * handleTrigger does two jobs depending on the trigger sign. A trigger of zero or more runs the
 * script indexed by state[8], but only when the player stands within one tile and meets the facing
 * rule. A negative trigger advances state[6] at the rate held in the low four bits of packed.
 */
package Pet2007;

import javax.microedition.lcdui.Graphics;

public final class PetAvatar extends PetSprite
{

	public PetAvatar(GameState game)
	{
		super(game, 0, 0);
	}

	final void draw(Graphics g, short clip[])
	{
		// A negative animation index hides the object completely.
		if(state[7] < 0)
		{
			return;
		}
		int x = pos[0] + world.mapView[6];
		int y = pos[1] + world.mapView[7];
		// Bits 4 to 9 of packed are a kind code; kinds 2 to 9 fill a tinted rectangle, clipped to
		// the view, on the outdoor maps.
		int kind = packed >> 4 & 0x3f;
		if(GameState.isSpecialType(world.stage) && kind >= 2 && kind <= 9)
		{
			byte daytime = (byte)(world.isDay() ? 1 : 0);
			int clipX = Math.max(world.bounds[0], x + rect[0]);
			int clipY = Math.max(world.bounds[1], y + rect[1]);
			int clipW;
			// Width is trimmed by any overhang past bounds[0] on the left, or cut at bounds[2] on
			// the right. Example: rect -8..8, x = 2, bounds[0] = 0 gives a left edge of -6 and
			// clipW = min(16, 16 - 6) = 10, drawn from clipX = 0.
			if(x + rect[0] + (clipW = rect[2] - rect[0]) < world.bounds[2])
			{
				clipW = Math.min(clipW, clipW - (world.bounds[0] - (x + rect[0])));
			} else
			{
				clipW = Math.min(clipW, world.bounds[2] - clipX);
			}
			int clipH;
			if(y + rect[1] + (clipH = rect[3] - rect[1]) < world.bounds[3])
			{
				clipH = Math.min(clipH, clipH - (world.bounds[1] - (y + rect[1])));
			} else
			{
				clipH = Math.min(clipH, world.bounds[3] - clipY);
			}
			g.setClip(clipX, clipY, clipW, clipH);
			g.setColor(GameData.getColor(kind - 2, daytime));
			g.fillRect(clipX, clipY, clipW, clipH);
		}
		// The frame index is capped at the last frame because state[6] may count up to a longer
		// path length.
		world.canvas.drawSpriteSet(g, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
	}

	final boolean handleTrigger(int trigger, int action)
	{
		int kind = packed >> 4 & 0x3f;
		// At home, kind 2 switches to the last animation only while the pet is awake and the hour
		// is from 18 to 23; otherwise it uses animation 0.
		if(GameState.isBonusType(world.stage) && kind == 2)
		{
			if(!world.player.awake || world.clock[3] < 18 || world.clock[3] > 23)
			{
				state[7] = 0;
			} else
			{
				state[7] = (byte)(frames.length - 1);
			}
		}
		if(trigger >= 0)
		{
			// Kind 0 or less with frames loaded ignores all triggers.
			if(kind <= 0 && frames != null)
			{
				return false;
			}
			if(state[8] > 0)
			{
				short x = world.player.pos[0];
				short y = world.player.pos[1];
				byte dx = world.tileSize[0];
				byte dy = world.tileSize[1];
				if(x < pos[0] - dx || x > pos[0] + dx || y < pos[1] - dy || y > pos[1] + dy)
				{
					return false;
				}
				int firstAction;
				// Bits 20 to 23 of the script's first word choose the facing rule; value 1
				// requires the player to face the direction in its low two bits.
				if((firstAction = world.scripts[state[8]][0] >> 20 & 0xf) == 1)
				{
					int facing = world.scripts[state[8]][0] & 3;
					if(world.player.state[9] != facing)
					{
						return false;
					}
				} else if(trigger == 4 && firstAction != 0)
				{
					int facing = world.scripts[state[8]][0] & 0xff;
					// Action 12 with bits 8 to 13 equal to 4 fails when the player faces that way;
					// otherwise a facing of 4 or more imposes no rule.
					if(firstAction == 12 && (world.scripts[state[8]][0] >> 8 & 0x3f) == 4)
					{
						if(world.player.state[9] == facing)
						{
							return false;
						}
					} else if(facing < 4 && world.player.state[9] != facing)
					{
						return false;
					}
				}
				return world.runCommands(world.scripts[state[8]], trigger, world.layerValue(-1, state[8], 0, false), world.layerValue(-1, 0, 0, false), world.dialogs[state[8]], this);
			} else
			{
				return world.runCommands(PetSprite.emptyArray, trigger, 1, world.layerValue(-1, 0, 0, false), world.dialogs[0], this);
			}
		}
		if(state[7] >= 0 && frames != null)
		{
			int rate;
			// A rate of 0 or 1 advances on every call; rate 3 advances only when attributes[0] is
			// 0, 3, 6 and so on.
			if((rate = packed & 0xf) < 2 || world.attributes[0] % rate == 0)
			{
				int cycleLength = frames[state[7]].length;
				if(path != null && cycleLength < path.length)
				{
					cycleLength = path.length;
				}
				if(state[6] + 1 >= cycleLength)
				{
					state[6] = 0;
				} else
				{
					state[6]++;
				}
			}
		} else
		{
			setDirection(state[9], 0);
		}
		return false;
	}
}
