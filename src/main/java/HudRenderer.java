/**
 * Keeps the game's heads-up display state in static fields and draws it through SpinWheelScreen.
 * setLevel must run first: it resets health, matches and spawn interval for the level and game
 * mode, and computes every label and value position from the screen size and text widths.
 * drawFrame paints the top and bottom bars and labels, then marks all values dirty. Each tick,
 * update drains health, blinks a low health value and flashes the matches counter. render then
 * redraws only the numbers whose dirty flag is set.
 */
public final class HudRenderer {

	/**
	 * Set when the screen is taller than 278; it enables the score line and doubles the top bar
	 * height.
	 */
	private static boolean wideLayout;

	private static int healthLabelX;

	private static int healthValueX;

	private static int matchesLabelX;

	private static int matchesValueX;

	private static int levelLabelX;

	private static int levelValueX;

	private static int scoreX;

	private static int rowY;

	private static int bottomY;

	public static int score;

	/**
	 * Dirty flags are set whenever a value or its frame changes and cleared by render after it
	 * redraws that number.
	 */
	private static boolean scoreDirty;

	private static boolean running;

	public static int health;

	private static boolean healthDirty;

	private static int healthTimer;

	/**
	 * Toggles between 0 and 1 while health is below 4, and is passed to drawNumber as the frame.
	 */
	private static int healthFrame;

	private static int blinkTimer;

	public static int matchesLeft;

	public static int steps;

	private static boolean matchesDirty;

	/**
	 * Alternates between 0 and 2 during a flash.
	 */
	private static int matchesFrame;

	private static int matchesTimer;

	/**
	 * Counts the remaining flash cycles; advance sets it to 3.
	 */
	private static int flashCount;

	private static int level;

	public static int spawnInterval;

	private static final int[] spawnIntervals = {
		75, 50, 40, 40, 35, 30, 20
	};

	public static final void resetCounters() {
		score = 0;
		steps = 0;
	}

	public static final void setLevel(int lvl) {
		level = lvl;
		// Health falls by 2 per level and is floored at 20 from level 15 on; the mode
		// bonus below is added after the floor.
		health = 50 - lvl * 2;
		if (health < 20) {
			health = 20;
		}
		// Example: level 3 in mode 0 gives 4 + 3 - 2 = 5 matches, health 44 + 10 = 54, idx 1, and
		// an interval of 50.
		matchesLeft = 4 + lvl;
		int idx = 0;
		switch (SpinWheelScreen.gameMode) {
		case 0:
			health += 10;
			matchesLeft -= 2;
			idx = lvl / 2;
			break;
		case 1:
			health += 5;
			idx = lvl;
			break;
		case 2:
			idx = lvl * 2 + 2;
			break;
		default:
			break;
		}
		int tableLen = spawnIntervals.length;
		// Indexes past the table reuse its last entry, so high levels or mode 2 keep the
		// shortest interval; idx is never negative for non-negative levels.
		if (idx < tableLen) {
			spawnInterval = spawnIntervals[idx];
		} else {
			spawnInterval = spawnIntervals[tableLen - 1];
		}
		// Integer halving of both terms keeps the result near the table value but can drop one on
		// odd intervals; 75 gives 37 + 37 = 74, 50 stays 50.
		spawnInterval = spawnInterval / 2 + (spawnInterval * 10) / 20;
		running = true;
		healthTimer = 50;
		healthFrame = 0;
		matchesFrame = 0;
		flashCount = 0;
		wideLayout = SpinWheelScreen.screenHeight > 278;
		// Centres the health label and its 17-pixel value area in the left half, then shifts it 3
		// pixels left.
		healthLabelX = (SpinWheelScreen.screenWidth / 2
				- SpinWheelScreen.textWidth(48, 1) - 2 - 17) / 2
				- (3);
		healthValueX = healthLabelX + SpinWheelScreen.textWidth(48, 1) + 4;
		if (wideLayout) {
			rowY = 12;
		} else {
			rowY = -3;
		}
		// The bottom bar starts one pixel below the content area.
		bottomY = SpinWheelScreen.topOffset + SpinWheelScreen.contentHeight + 1;
		matchesLabelX = SpinWheelScreen.screenWidth / 2 + (SpinWheelScreen.screenWidth
				/ 2 - SpinWheelScreen.textWidth(49, 1) - 2 - 17) / 2 - (3);
		matchesValueX = matchesLabelX + SpinWheelScreen.textWidth(49, 1) + 4;
		levelLabelX = SpinWheelScreen.screenWidth / 2 + (SpinWheelScreen.screenWidth
				/ 2 - SpinWheelScreen.textWidth(50, 1) - 2 - 17) / 2 - (14);
		levelValueX = levelLabelX + SpinWheelScreen.textWidth(50, 1) + 12;
		// The title is drawn at (width - 68 - textWidth) / 2, so this puts the score right after
		// the title, inside the 68 pixels reserved for it.
		scoreX = (SpinWheelScreen.screenWidth
				+ SpinWheelScreen.textWidth(51, 1) + 68) >> 1;
	}

	public static final void drawFrame() {
		int hudH;
		if (wideLayout) {
			hudH = 28;
		} else {
			hudH = 14;
		}
		SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, hudH,
				63);
		SpinWheelScreen.fillScreenRect(0, bottomY - 1,
				SpinWheelScreen.screenWidth, 14, 63);
		if (wideLayout) {
			SpinWheelScreen.drawTextLine(51,
					(SpinWheelScreen.screenWidth - 68
							- SpinWheelScreen.textWidth(51, 1)) >> 1,
					0, 1);
		}
		SpinWheelScreen.drawTextLine(48, healthLabelX, rowY + 3, 1);
		SpinWheelScreen.drawTextLine(49, matchesLabelX, rowY + 3, 1);
		SpinWheelScreen.drawTextLine(50, levelLabelX, bottomY, 1);
		SpinWheelScreen.drawNumber(level + 1, levelValueX, bottomY, 2, 0, true);
		// The bars just painted cover the old numbers, so every value must be redrawn on the next
		// render.
		scoreDirty = true;
		healthDirty = true;
		matchesDirty = true;
	}

	public static final void addScore(int points) {
		score += points;
		scoreDirty = true;
	}

	/**
	 * The counter stops at zero, and resetting the timer makes the flash start on the next update.
	 */
	public static final void advance() {
		if (matchesLeft > 0) {
			matchesLeft--;
		}
		steps++;
		flashCount = 3;
		matchesTimer = 0;
	}

	public static final void addHealth(int v) {
		health += v;
		// Once health is above 3 again, the frame returns to 0 so the number stops showing in its
		// blink state.
		if (health > 3) {
			healthFrame = 0;
		}
		healthDirty = true;
	}

	public static final boolean isDepleted() {
		// True only at exactly zero, the value advance stops at.
		if (matchesLeft == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final void stop() {
		running = false;
	}

	/**
	 * Health drains by one every 51 updates while running, stopping at zero; the blink and the matches
	 * flash keep running after stop.
	 */
	public static final void update() {
		if (running) {
			if (healthTimer == 0) {
				healthTimer = 50;
				if (health > 0) {
					health--;
					if (health == 3) {
						// Zeroing the timer makes the blink check below toggle the frame during
						// this same update.
						blinkTimer = 0;
					}
					healthDirty = true;
				}
			} else {
				healthTimer--;
			}
		}
		// low health: toggle the health display frame to make it blink
		if (health < 4) {
			if (blinkTimer == 0) {
				// The frame toggles once every 6 updates.
				blinkTimer = 5;
				healthFrame = 1 - healthFrame;
				healthDirty = true;
			} else {
				blinkTimer--;
			}
		}
		if (flashCount > 0) {
			if (matchesTimer == 0) {
				matchesTimer = 5;
				// A cycle shows frame 2 for 6 updates and then frame 0 for 6, so three cycles take
				// about 36 updates.
				if (matchesFrame == 0) {
					matchesFrame = 2;
				} else {
					matchesFrame = 0;
					flashCount--;
				}
				matchesDirty = true;
			} else {
				matchesTimer--;
			}
		}
	}

	public static final void render() {
		if (wideLayout) {
			if (scoreDirty) {
				scoreDirty = false;
				// The score is shown only in the wide layout, as a 6-digit field.
				SpinWheelScreen.drawNumber(score, scoreX + 3, 1, 6, 0, true);
			}
		}
		if (healthDirty) {
			int dispHp;
			// Health can pass 99 through addHealth, but the field holds only two digits.
			if ((dispHp = health) > 99) {
				dispHp = 99;
			}
			healthDirty = false;
			SpinWheelScreen.drawNumber(dispHp, healthValueX + 9, rowY + 3, 2,
					healthFrame, true);
		}
		if (matchesDirty) {
			matchesDirty = false;
			SpinWheelScreen.drawNumber(matchesLeft, matchesValueX + 8, rowY + 3, 2,
					matchesFrame, true);
		}
	}

}
