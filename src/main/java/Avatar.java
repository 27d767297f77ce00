/**
 * Drives one on-screen character as a static state machine, plus a pop-up message banner. update
 * runs once per tick. Its first switch handles behaviour: drifting home, homing onto an item
 * chosen by Obstacles, and reacting to keys while there. Its second switch advances animation,
 * pause timers and vertical motion. erase, drawFrame and drawHint paint from the shared position,
 * state and frameTimer. The banner has its own mode, queued by the DROP_IN landing, advanced by
 * updateBanner and painted by eraseBanner and drawBannerText; initBanner must set screenCenter
 * first.
 */
public final class Avatar {

	// Positions are fixed point with 6 fractional bits.
	private static final int homeY = (SpinWheelScreen.contentHeight - 96) / 2 << 6;
	/**
	 * Horizontal pixel offsets of the two 8x8 shadow squares, indexed by animation frame 0 to 2;
	 * row 0 is the left square and row 1 the right.
	 */
	private static final int[][] frameOffsets = {{16, 14, 12}, {24, 24, 27}};

	private static int homeX;
	private static int x;
	private static int y;
	private static int maxY;
	private static int velocityY;
	/**
	 * Counts down from frameCycle. The frame shown is frameTimer == 3 ? 1 : frameTimer, so a cycle
	 * of 3 shows frames 1, 2, 1, 0 and a cycle of 1 shows 1, 0.
	 */
	private static int frameTimer;
	/**
	 * Updates left before frameTimer steps; with frameDelayMax 6 each frame stays for 7 updates.
	 */
	private static int frameDelay;
	private static int pauseTimer;
	private static int frameCycle;
	private static int frameDelayMax;
	private static int state;
	/**
	 * Set to 75 on reaching a caught item and counted down only in AT_TARGET.
	 */
	private static int hitTimer;
	private static boolean hit;
	/**
	 * Index into the Obstacles item arrays.
	 */
	private static int target;
	private static int screenCenter;
	private static final byte[][] bannerTable = {{0, 2}, {3, 3}, {4, 4}, {5, 5}};
	private static int lastMessageIndex;
	private static int messageIndex;
	private static int mode;
	private static int bannerX;
	private static int bannerY;
	private static int bannerProgressX;
	private static int bannerProgressY;
	private static int bannerTimer;

	private static final int IDLE = 0;
	private static final int WAITING = 1;
	private static final int APPROACH = 2;
	private static final int AT_TARGET = 3;
	private static final int DROP_IN = 4;
	private static final int LANDED = 5;
	private static final int PAUSE_THEN_FALL = 6;
	private static final int FALL_OUT = 7;
	private static final int RISE_OUT = 8;
	private static final int PAUSE = 9;
	private static final int PLACED = 10;

	private static final int BANNER_NONE = 0;
	private static final int BANNER_START = 1;
	private static final int BANNER_GROW = 2;
	private static final int BANNER_HOLD = 3;
	private static final int BANNER_SHOWN = 4;
	private static final int BANNER_NEXT = 5;
	private static final int BANNER_CLOSE = 6;

	public static final void resetHomeX(int unused) {
		// Centres the 48-pixel-wide sprite; e.g. a width of 176 gives 64 pixels, stored as 4096.
		homeX = (SpinWheelScreen.screenWidth - 48) / 2 << 6;
	}

	public static final void resetBound(int unused) {
		// 1792 is 28 pixels below homeY in fixed point; DROP_IN stops here.
		maxY = homeY + 1792;
	}

	public static final void enterWaiting() {
		state = WAITING;
		frameCycle = 3;
		frameDelayMax = 6;
		frameTimer = frameCycle;
		frameDelay = frameDelayMax;
	}

	private static void enterLanded() {
		state = LANDED;
		frameCycle = 3;
		frameDelayMax = 6;
		frameTimer = frameCycle;
		frameDelay = frameDelayMax;
	}

	private static void enterAtTarget() {
		state = AT_TARGET;
		frameCycle = 1;
		frameDelayMax = 5;
		frameTimer = frameCycle;
		frameDelay = frameDelayMax;
	}

	public static final void enterDrop() {
		state = DROP_IN;
		x = homeX;
		// -3072 is -48 pixels, a full sprite height above the content top, so the drop starts out
		// of view.
		y = -3072;
		velocityY = 0;
		// DROP_IN is not animated by update, so frame 2 is held for the whole fall.
		frameTimer = 2;
	}

	public static final void enterFallen() {
		state = FALL_OUT;
		frameCycle = 1;
		frameDelayMax = 5;
		frameTimer = frameCycle;
		frameDelay = frameDelayMax;
		// The fall starts from rest.
		velocityY = 0;
	}

	public static final void enterRise() {
		state = RISE_OUT;
		velocityY = 0;
	}

	public static final void enterPlaced(int targetX, int targetY) {
		// Takes pixel coordinates and converts them to fixed point.
		x = targetX << 6;
		y = targetY << 6;
		frameCycle = 3;
		frameDelayMax = 6;
		frameTimer = frameCycle;
		frameDelay = frameDelayMax;
		state = PLACED;
	}

	private static void enterStunned() {
		state = PAUSE;
		frameCycle = 1;
		frameDelayMax = 5;
		frameTimer = frameCycle;
		frameDelay = frameDelayMax;
		pauseTimer = 100;
	}

	public static final int getLockedTarget() {
		if (state == APPROACH) {
			return target;
		}
		return -1;
	}

	public static final int getTargetOrNone() {
		if (state == AT_TARGET || state == APPROACH) {
			return target;
		}
		return -1;
	}

	public static final boolean isIdle() {
		return state == IDLE;
	}

	public static final boolean isWaiting() {
		return state == WAITING;
	}

	public static final void update() {
		switch (state) {
			case WAITING: {
				// findTarget returns -1 when nothing is available, and the avatar then keeps
				// drifting home.
				int candidate = Obstacles.findTarget();
				if (candidate != -1) {
					target = candidate;
					state = APPROACH;
					break;
				}
				// Closes one eighth of the remaining gap per update; e.g. a gap of 800 moves 100.
				// Integer division stops it once the gap is under 8 units.
				x += (homeX - x) / 8;
				y += (homeY - y) / 8;
				break;
			}
			case APPROACH: {
				// The goal is 4 pixels (256) left of and 30 pixels (1920) above the item.
				int dx = Obstacles.itemX[target] - x - 256;
				int adx = dx;
				if (adx < 0) {
					adx = -adx;
				}
				int dy = Obstacles.itemY[target] - y - 1920;
				int ady = dy;
				if (ady < 0) {
					ady = -ady;
				}
				// The Manhattan distance picks the step size. Beyond 20 pixels it moves a fifth,
				// beyond 15 half, beyond 5 three quarters, otherwise it snaps into AT_TARGET. E.g.
				// dx = 1600, dy = 0 exceeds 1280, so x gains 320.
				int distance = adx + ady;
				if (distance > 1280) {
					x += dx / 5;
					y += dy / 5;
				} else if (distance > 960) {
					x += dx / 2;
					y += dy / 2;
				} else if (distance > 320) {
					x += 3 * dx / 4;
					y += 3 * dy / 4;
				} else {
					Obstacles.reach(target);
					enterAtTarget();
					// When the item is not caught, hit is cleared so that a countdown from an
					// earlier item does not run here.
					if (Obstacles.isCaught(target)) {
						hitTimer = 75;
						hit = true;
					} else {
						hit = false;
					}
				}
				break;
			}
			case AT_TARGET: {
				// The avatar is re-pinned to the item every update, so it follows the item if the
				// item moves.
				x = Obstacles.itemX[target] - 256;
				y = Obstacles.itemY[target] - 1920;
				// The else-if chain handles at most one key per update. Keys 1, 3, 7 and 9 pass
				// the flag pairs (0,0), (1,0), (0,1) and (1,1) to moveTo. Only a successful move
				// returns the avatar to WAITING.
				if (SpinWheelScreen.isKeyPressed(1)) {
					if (Obstacles.moveTo(target, 0, 0)) {
						enterWaiting();
					}
				} else if (SpinWheelScreen.isKeyPressed(3)) {
					if (Obstacles.moveTo(target, 1, 0)) {
						enterWaiting();
					}
				} else if (SpinWheelScreen.isKeyPressed(7)) {
					if (Obstacles.moveTo(target, 0, 1)) {
						enterWaiting();
					}
				} else if (SpinWheelScreen.isKeyPressed(9)) {
					if (Obstacles.moveTo(target, 1, 1)) {
						enterWaiting();
					}
				} else if (SpinWheelScreen.isKeyPressed(5)) {
					// Key 5 releases through letGo when that succeeds; otherwise it loosens the
					// item and stays.
					if (Obstacles.letGo(target)) {
						enterWaiting();
					} else {
						Obstacles.loosen(target);
					}
				}
				// This check still runs after a key has switched the state to WAITING in this
				// update, so a countdown reaching zero then still expires the item and stuns.
				if (hit) {
					hitTimer--;
					if (hitTimer == 0) {
						Obstacles.expire(target);
						enterStunned();
					}
				}
				break;
			}
		}
		// The second switch sees any state set above, so a newly entered state already animates or
		// moves in the same update.
		switch (state) {
			case PAUSE_THEN_FALL:
			case PAUSE:
				// A pauseTimer of 100 gives 100 decrementing updates, and the exit happens on the
				// 101st.
				if (pauseTimer == 0) {
					if (state == PAUSE_THEN_FALL) {
						state = FALL_OUT;
						return;
					}
					enterWaiting();
					return;
				}
				pauseTimer--;
				// keeps animating while paused
			case WAITING:
			case APPROACH:
			case AT_TARGET:
			case LANDED:
			case PLACED: {
				if (frameDelay != 0) {
					frameDelay--;
					return;
				}
				frameDelay = frameDelayMax;
				frameTimer--;
				if (frameTimer < 0) {
					frameTimer = frameCycle;
					return;
				}
				break;
			}
			case DROP_IN: {
				// Gravity adds 5 units of velocity per update until y passes maxY.
				velocityY += 5;
				y += velocityY;
				// The landing clamps y to maxY and queues the level's banner before entering
				// LANDED.
				if (y >= maxY) {
					y = maxY;
					loadBanner();
					enterLanded();
					return;
				}
				break;
			}
			case FALL_OUT: {
				// Gravity here is weaker (3 per update); the avatar becomes IDLE once y passes the
				// bottom of the content area.
				velocityY += 3;
				y += velocityY;
				if (y >= SpinWheelScreen.contentHeight << 6) {
					state = IDLE;
				}
				break;
			}
			case RISE_OUT: {
				// Accelerates upward until the sprite is 48 pixels above the top.
				velocityY -= 5;
				y += velocityY;
				if (y <= -3072) {
					state = IDLE;
					return;
				}
				break;
			}
		}
	}

	public static final void erase() {
		// Repaints the level background under the sprite box and, in shadowed states, under both
		// shadow squares 43 pixels below the sprite top. It uses the current position and frame,
		// so it covers what drawFrame last drew only if neither has changed in between.
		int screenX = x >> 6;
		int screenY = y >> 6;
		switch (state) {
			case WAITING:
			case APPROACH:
			case DROP_IN:
			case LANDED:
			case RISE_OUT: {
				int frame = (frameTimer == 3) ? 1 : frameTimer;
				SpinWheelScreen.drawLevelImage(screenX + frameOffsets[0][frame], screenY + 48 - 5, 8, 8);
				SpinWheelScreen.drawLevelImage(screenX + frameOffsets[1][frame], screenY + 48 - 5, 8, 8);
				break;
			}
			case AT_TARGET:
			case PAUSE_THEN_FALL:
			case FALL_OUT:
			case PAUSE:
				break;
			case PLACED:
				// PLACED is drawn in screen space with topOffset, so it is cleared with a white
				// fill there rather than from levelImage.
				SpinWheelScreen.fillScreenRect(screenX, screenY + SpinWheelScreen.topOffset, 48, 48, 0x00FFFFFF);
				return;
			default:
				return;
		}
		SpinWheelScreen.drawLevelImage(screenX, screenY, 48, 48);
	}

	public static final void drawFrame() {
		// Column in iconImage row 100: 0 for normal poses, 240 at the target, 144 for the pause
		// and fall states; each frame adds 48.
		int sourceX = 0;
		boolean shadow = false;
		switch (state) {
			case WAITING:
			case APPROACH:
			case DROP_IN:
			case LANDED:
			case RISE_OUT:
				shadow = true;
				break;
			case AT_TARGET:
				sourceX = 240;
				break;
			case PAUSE_THEN_FALL:
			case FALL_OUT:
			case PAUSE:
				sourceX = 144;
				break;
		}
		int screenX = x >> 6;
		int screenY = y >> 6;
		int frame = (frameTimer == 3) ? 1 : frameTimer;
		if (shadow) {
			// A new random shadow tile is chosen on every draw, 8 pixels apart from x 115, so the
			// shadow flickers.
			int shadowFrame = SpinWheelScreen.randomInRange(0, 5);
			SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, screenX + frameOffsets[0][frame], screenY + 48 - 5, 8, 8, 115 + 8 * shadowFrame, 28);
			SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, screenX + frameOffsets[1][frame], screenY + 48 - 5, 8, 8, 115 + 8 * shadowFrame, 28);
		}
		if (state == PLACED) {
			SpinWheelScreen.drawImageRegion(SpinWheelScreen.iconImage, screenX, screenY + SpinWheelScreen.topOffset, 48, 48, sourceX + frame * 48, 100);
			return;
		}
		SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, screenX, screenY, 48, 48, sourceX + frame * 48, 100);
	}

	public static final void drawHint() {
		// Shown only at the target, using a 16-pixel row offset picked by randomInRange(0, 2) on
		// each draw.
		if (state == AT_TARGET) {
			SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, (x >> 6) + 3, (y >> 6) + 32, 40, 16, 319, 32 + 16 * SpinWheelScreen.randomInRange(0, 2));
		}
	}

	public static final void initBanner() {
		screenCenter = SpinWheelScreen.screenWidth / 2;
		mode = BANNER_NONE;
	}

	private static final void loadBanner() {
		// Obstacles.bannerSlot selects a row of bannerTable; e.g. slot 1 shows only message 3.
		byte slot = Obstacles.bannerSlot;
		if (slot == -1) {
			mode = BANNER_NONE;
			return;
		}
		// bannerTable gives the first and last message index for each banner slot. A value of -1
		// means there is no banner.
		messageIndex = bannerTable[slot][0];
		lastMessageIndex = bannerTable[slot][1];
		mode = BANNER_START;
	}

	public static final void dismissBanner() {
		// Skips the rest of the current message and moves to the next one; START, NEXT and NONE
		// are unaffected.
		if (mode == BANNER_HOLD || mode == BANNER_GROW || mode == BANNER_SHOWN) {
			mode = BANNER_NEXT;
		}
	}

	public static final boolean isBannerDone() {
		return mode == BANNER_NONE;
	}

	public static final void updateBanner() {
		switch (mode) {
			case BANNER_START:
				// Each message restarts from a zero-size box at the horizontal centre, 30 pixels
				// above the avatar's current top.
				bannerX = screenCenter;
				bannerY = (y >> 6) - 30;
				bannerProgressX = 0;
				bannerProgressY = 0;
				bannerTimer = 0;
				mode = BANNER_GROW;
				return;
			case BANNER_GROW: {
				// Each update the width grows by 4 while bannerX moves left by 2, keeping the box
				// centred. The width reaches 120 after 30 updates, ending at screenCenter - 60,
				// where eraseBanner clears. The height reaches 32 after 8 updates.
				if (bannerProgressX < 120) {
					bannerX -= 2;
					bannerProgressX += 4;
				}
				if (bannerProgressY < 32) {
					bannerY -= 2;
					bannerProgressY += 4;
				}
				if (bannerProgressX == 120 && bannerProgressY == 32) {
					mode = BANNER_SHOWN;
					return;
				}
				break;
			}
			case BANNER_HOLD: {
				if (bannerTimer != 0) {
					bannerTimer--;
					return;
				}
				mode = BANNER_NEXT;
				return;
			}
			case BANNER_SHOWN:
				// drawBannerText paints text only while the mode is SHOWN, which this call turns
				// into HOLD. HOLD then waits 125 updates.
				bannerTimer = 125;
				mode = BANNER_HOLD;
				return;
			case BANNER_NEXT: {
				// Walks through the slot's range; e.g. slot 0 shows messages 0, 1 and 2, then
				// ends.
				messageIndex++;
				if (messageIndex > lastMessageIndex) {
					mode = BANNER_NONE;
					return;
				}
				mode = BANNER_START;
				return;
			}
			case BANNER_CLOSE:
				mode = BANNER_NONE;
				break;
		}
	}

	public static final void eraseBanner() {
		if (mode == BANNER_NEXT || mode == BANNER_CLOSE) {
			// 130x45 covers the full-grown box (120 + 8 wide, 32 + 8 tall) plus the 6-pixel marker
			// drawn at bannerY + 39.
			SpinWheelScreen.drawLevelImage(screenCenter - 60, bannerY, 130, 45);
		}
	}

	private static final void drawBannerFrame() {
		// Draws the box at its current size: 4x4 corner pieces from iconImage, 1-pixel black edges
		// and a white interior, sized by the grow progress.
		SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, bannerX, bannerY, 4, 4, 101, 28);
		SpinWheelScreen.fillContentRect(bannerX + 4, bannerY, bannerProgressX, 1, 0);
		SpinWheelScreen.fillContentRect(bannerX + 4, bannerY + 1, bannerProgressX, 3, 0x00FFFFFF);
		SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, bannerX + 4 + bannerProgressX, bannerY, 4, 4, 105, 28);
		SpinWheelScreen.fillContentRect(bannerX, bannerY + 4, 1, bannerProgressY, 0);
		SpinWheelScreen.fillContentRect(bannerX + 1, bannerY + 4, 6 + bannerProgressX, bannerProgressY, 0x00FFFFFF);
		SpinWheelScreen.fillContentRect(bannerX + 4 + bannerProgressX + 3, bannerY + 4, 1, bannerProgressY, 0);
		SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, bannerX, bannerY + 4 + bannerProgressY, 4, 4, 101, 32);
		SpinWheelScreen.fillContentRect(bannerX + 4, bannerY + 4 + bannerProgressY, bannerProgressX, 3, 0x00FFFFFF);
		SpinWheelScreen.fillContentRect(bannerX + 4, bannerY + 4 + bannerProgressY + 3, bannerProgressX, 1, 0);
		SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, bannerX + 4 + bannerProgressX, bannerY + 4 + bannerProgressY, 4, 4, 105, 32);
	}

	public static final void drawBannerText() {
		switch (mode) {
			case BANNER_GROW:
				drawBannerFrame();
				return;
			case BANNER_SHOWN: {
				drawBannerFrame();
				int textY = bannerY + 3;
				// Each banner message is three consecutive text lines.
				int text = 65 + 3 * messageIndex;
				for (int i = 0; i < 3; i++) {
					if (SpinWheelScreen.isLineEmpty(text)) {
						// An empty line is skipped, and the following lines move up by 5 pixels
						// instead of down by 10.
						textY -= 5;
					} else {
						// Centred on bannerX + 63, near the middle of the 128-pixel box; textWidth
						// is measured with the same -1 argument used for drawing.
						SpinWheelScreen.drawTextLine(text, bannerX + 63 - SpinWheelScreen.textWidth(text, -1) / 2, textY + 1 + SpinWheelScreen.topOffset, -1);
					}
					textY += 10;
					text++;
				}
				SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, screenCenter - 18 + 35, bannerY + 39, 6, 6, 109, 28);
			}
		}
	}
}
