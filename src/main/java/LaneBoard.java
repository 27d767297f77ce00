/*
 * Runs two vertical lanes of coloured blocks, one near each side of the screen. Blocks are queued
 * at a lane's top or bottom. On each update an idle lane takes one queued block, inserts it at
 * that end and slides the blocks one at a time into evenly spaced slots. Three equal plain blocks
 * at that end flash, pay score and health through HudRenderer and are removed, while a lane filled
 * to maxVisibleBlocks flies apart sideways. layout must run first and reset then arms the lanes;
 * eraseBlocks and drawLanes repaint from the shared arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LaneBoard {

	/**
	 * Bar colours indexed by block type, used for the same-type blink.
	 */
	private static final int[] palette = {0xFF2020, 0x2020FF, 0x20FF20, 0x20FFFF};
	public static int[] originX = new int[2];
	/**
	 * Blink counter: 7 after reset, then cycling from 10 down to 1. drawLanes blinks while it is
	 * below 5, i.e. on 4 of every 10 updates.
	 */
	private static int frameDelay;
	public static int dropTop;
	public static int dropBottom;
	private static int dropMid;

	/**
	 * IDLE is 1, so the 0 written by layout matches no state, and update leaves a lane alone until
	 * reset sets IDLE.
	 */
	private static final int IDLE = 1;
	private static final int STACK_OUT_UP = 2;
	private static final int STACK_IN = 3;
	private static final int MARK_MATCH_UP = 4;
	private static final int MARK_MATCH_DOWN = 5;
	private static final int DING_UP = 6;
	private static final int DING_DOWN = 7;
	private static final int CLEAR = 8;
	private static final byte FLAG_NORMAL = 0;
	/**
	 * Marks: LATENT blocks are at rest, NORMAL is the one sliding and is repainted, MATCH flashes,
	 * and FADE is about to be removed.
	 */
	private static final byte MARK_LATENT = 0;
	private static final byte MARK_NORMAL = 1;
	private static final byte MARK_MATCH = 2;
	private static final byte MARK_FADE = 3;
	private static final int[] laneState = new int[2];
	/**
	 * Live blocks per lane, index 0 at the top; during CLEAR a type of -1 marks a slot already
	 * gone.
	 */
	private static byte[][] liveBlockTypes = new byte[2][8];
	private static byte[][] liveBlockFlags = new byte[2][8];
	private static final int[] liveBlockCount = new int[2];
	/**
	 * Index of the block currently sliding.
	 */
	private static final int[] activeBlock = new int[2];
	private static byte[][] queuedTopTypes = new byte[2][8];
	private static byte[][] queuedTopFlags = new byte[2][8];
	public static int[] queuedTopCount = new int[2];
	private static byte[][] queuedBottomTypes = new byte[2][8];
	private static byte[][] queuedBottomFlags = new byte[2][8];
	private static final int[] queuedBottomCount = new int[2];
	private static byte[][] liveBlockMarks = new byte[2][8];
	private static final int[] effectTimer = new int[2];
	private static final int[][] liveBlockX = new int[2][8];
	private static final int[][] liveBlockY = new int[2][8];
	private static final int[][] liveBlockTargetY = new int[2][8];
	/**
	 * Horizontal speed in fixed point, used only during CLEAR.
	 */
	private static final int[][] liveBlockSpeedX6 = new int[2][8];
	public static int maxVisibleBlocks;

	public static final void layout() {
		// Each slot is 20 pixels, with 2 spare, capped at the arrays' size of 8; e.g. a
		// contentHeight of 122 gives 6 slots.
		maxVisibleBlocks = (SpinWheelScreen.contentHeight - 2) / 20;
		if (maxVisibleBlocks > 8) {
			maxVisibleBlocks = 8;
		}
		originX[0] = 5;
		originX[1] = SpinWheelScreen.screenWidth - 33;
		// Centres the slot column; with contentHeight 122 and 6 slots, dropTop is 1 and dropBottom
		// 121.
		dropTop = (SpinWheelScreen.contentHeight - maxVisibleBlocks * 20) >> 1;
		dropBottom = dropTop + maxVisibleBlocks * 20;
		dropMid = (dropBottom + dropTop) / 2;
		// buildBackground reads originX, dropTop and dropBottom, so it must run after they are
		// set.
		buildBackground();
		for (int lane = 0; lane < 2; lane++) {
			laneState[lane] = 0;
		}
	}

	public static final boolean isIdle() {
		if (laneState[0] == IDLE && laneState[1] == IDLE && queuedTopCount[0] == 0 && queuedTopCount[1] == 0 && queuedBottomCount[0] == 0 && queuedBottomCount[1] == 0) {
			return true;
		}
		return false;
	}

	public static final void reset() {
		for (int lane = 0; lane < 2; lane++) {
			laneState[lane] = IDLE;
			liveBlockCount[lane] = 0;
			queuedTopCount[lane] = 0;
			queuedBottomCount[lane] = 0;
		}
		frameDelay = 7;
	}

	public static final void enqueueTop(int lane, byte flags, byte type) {
		int count = queuedTopCount[lane];
		// The top queue is capped at maxVisibleBlocks, while the bottom queue is capped at 8;
		// extra blocks are dropped silently.
		if (count == maxVisibleBlocks) {
			return;
		}
		queuedTopTypes[lane][count] = type;
		queuedTopFlags[lane][count] = flags;
		queuedTopCount[lane] = count + 1;
	}

	public static final void enqueueBottom(int lane, byte flags, byte type) {
		int count = queuedBottomCount[lane];
		if (count == 8) {
			return;
		}
		queuedBottomTypes[lane][count] = type;
		queuedBottomFlags[lane][count] = flags;
		queuedBottomCount[lane] = count + 1;
	}

	public static final boolean isLaneIdle(int lane) {
		return laneState[lane] == IDLE;
	}

	// Spreads the lane's blocks evenly around the vertical middle of the drop area.
	private static final void layoutBlocks(int lane) {
		// The spacing of 19 is one less than the 20-pixel slot; e.g. 4 blocks start at dropMid -
		// 38.
		int y = dropMid - liveBlockCount[lane] * 19 / 2;
		for (int i = 0; i < liveBlockCount[lane]; i++) {
			liveBlockTargetY[lane][i] = y;
			y += 19;
		}
	}

	private static final void payMatch() {
		HudRenderer.advance();
		HudRenderer.addScore(50);
		HudRenderer.addHealth(3);
	}

	private static final void finishLane(int lane) {
		// Reached when a slide ends without a match.
		if (liveBlockCount[lane] == maxVisibleBlocks) {
			// A full lane flies apart; positions switch to fixed point with 6 fractional bits.
			for (int i = 0; i < maxVisibleBlocks; i++) {
				liveBlockX[lane][i] = liveBlockX[lane][i] << 6;
				liveBlockY[lane][i] = liveBlockY[lane][i] << 6;
				// Lane 0 gets a negative speed (leftward) and lane 1 a positive one, of 128 to 256
				// units, i.e. 2 to 4 pixels per update.
				liveBlockSpeedX6[lane][i] = (2 * lane - 1) * SpinWheelScreen.randomInRange(128, 256);
				liveBlockCount[lane] = maxVisibleBlocks;
				liveBlockMarks[lane][i] = MARK_NORMAL;
			}
			laneState[lane] = CLEAR;
			return;
		}
		laneState[lane] = IDLE;
	}

	public static final void update() {
		frameDelay--;
		if (frameDelay == 0) {
			frameDelay = 10;
		}
		for (int lane = 0; lane < 2; lane++) {
			switch (laneState[lane]) {
				case IDLE: {
					if (queuedTopCount[lane] > 0) {
						// A full lane takes nothing more and goes straight to CLEAR, with
						// positions and speeds left as they are.
						if (liveBlockCount[lane] >= maxVisibleBlocks) {
							laneState[lane] = CLEAR;
							break;
						}
						{
							// Shifts every live block down one index, walking from the end so that
							// nothing is overwritten, to free index 0.
							int i = liveBlockCount[lane] - 1;
							for (int j = i + 1; i >= 0; j--) {
								liveBlockTypes[lane][j] = liveBlockTypes[lane][i];
								liveBlockFlags[lane][j] = liveBlockFlags[lane][i];
								liveBlockX[lane][j] = liveBlockX[lane][i];
								liveBlockY[lane][j] = liveBlockY[lane][i];
								i--;
							}
						}
						liveBlockTypes[lane][0] = queuedTopTypes[lane][0];
						liveBlockFlags[lane][0] = queuedTopFlags[lane][0];
						liveBlockX[lane][0] = originX[lane];
						// The new block starts one slot above dropTop, where drawLanes showed it
						// as the queue head.
						liveBlockY[lane][0] = dropTop - 20;
						liveBlockCount[lane]++;
						// Adding a block moves the layout start up 9 or 10 pixels, so each older
						// block now sits 9 or 10 pixels above its new target.
						layoutBlocks(lane);
						{
							int i = 0;
							for (; i < liveBlockCount[lane] - 1; i++) {
								liveBlockMarks[lane][i] = MARK_LATENT;
							}
							liveBlockMarks[lane][i] = MARK_NORMAL;
						}
						// Sliding starts at the bottom block and works up to the new block at
						// index 0, so the blocks below make room first.
						activeBlock[lane] = liveBlockCount[lane] - 1;
						queuedTopCount[lane]--;
						// Pops the queue head by shifting the remaining entries forward.
						for (int i = 0; i < queuedTopCount[lane]; i++) {
							queuedTopTypes[lane][i] = queuedTopTypes[lane][i + 1];
							queuedTopFlags[lane][i] = queuedTopFlags[lane][i + 1];
						}
						laneState[lane] = STACK_OUT_UP;
						break;
					} else if (queuedBottomCount[lane] > 0) {
						if (liveBlockCount[lane] >= maxVisibleBlocks) {
							laneState[lane] = CLEAR;
							break;
						}
						liveBlockTypes[lane][liveBlockCount[lane]] = queuedBottomTypes[lane][0];
						liveBlockFlags[lane][liveBlockCount[lane]] = queuedBottomFlags[lane][0];
						liveBlockX[lane][liveBlockCount[lane]] = originX[lane];
						// A bottom insertion starts just below dropBottom; STACK_IN then slides
						// blocks upward from index 0 to the new last block.
						liveBlockY[lane][liveBlockCount[lane]] = dropBottom + 1;
						liveBlockCount[lane]++;
						layoutBlocks(lane);
						liveBlockMarks[lane][0] = MARK_NORMAL;
						{
							int i = 1;
							for (; i < liveBlockCount[lane]; i++) {
								liveBlockMarks[lane][i] = MARK_LATENT;
							}
						}
						activeBlock[lane] = 0;
						queuedBottomCount[lane]--;
						for (int i = 0; i < queuedBottomCount[lane]; i++) {
							queuedBottomTypes[lane][i] = queuedBottomTypes[lane][i + 1];
							queuedBottomFlags[lane][i] = queuedBottomFlags[lane][i + 1];
						}
						laneState[lane] = STACK_IN;
					}
				}
				break;
				case STACK_OUT_UP: {
					int block = activeBlock[lane];
					// y grows by 4 per update, so blocks move down here; any overshoot is clamped
					// to the target.
					liveBlockY[lane][block] += 4;
					if (liveBlockY[lane][block] >= liveBlockTargetY[lane][block]) {
						liveBlockY[lane][block] = liveBlockTargetY[lane][block];
						liveBlockMarks[lane][block] = MARK_LATENT;
						if (--block < 0) {
							// Only the top three, where the new block joined, are checked; any
							// block whose flags are not FLAG_NORMAL blocks a match.
							if (liveBlockCount[lane] > 2 && liveBlockTypes[lane][0] == liveBlockTypes[lane][1] && liveBlockTypes[lane][1] == liveBlockTypes[lane][2] && liveBlockFlags[lane][0] == FLAG_NORMAL && liveBlockFlags[lane][1] == FLAG_NORMAL && liveBlockFlags[lane][2] == FLAG_NORMAL) {
								// The three stay marked MATCH for 11 updates (10 down to -1)
								// before fading.
								effectTimer[lane] = 10;
								liveBlockMarks[lane][0] = MARK_MATCH;
								liveBlockMarks[lane][1] = MARK_MATCH;
								liveBlockMarks[lane][2] = MARK_MATCH;
								payMatch();
								laneState[lane] = MARK_MATCH_UP;
								break;
							}
							finishLane(lane);
							break;
						}
						// The next block up becomes the one that slides.
						liveBlockMarks[lane][block] = MARK_NORMAL;
						activeBlock[lane]--;
					}
				}
				break;
				case STACK_IN: {
					int block = activeBlock[lane];
					liveBlockY[lane][block] -= 4;
					if (liveBlockY[lane][block] <= liveBlockTargetY[lane][block]) {
						liveBlockY[lane][block] = liveBlockTargetY[lane][block];
						liveBlockMarks[lane][block] = MARK_LATENT;
						block++;
						if (block == liveBlockCount[lane]) {
							// The mirror of the top check, applied to the last three blocks, where
							// the bottom insertion joined.
							if (liveBlockCount[lane] > 2 && liveBlockTypes[lane][liveBlockCount[lane] - 1] == liveBlockTypes[lane][liveBlockCount[lane] - 2] && liveBlockTypes[lane][liveBlockCount[lane] - 2] == liveBlockTypes[lane][liveBlockCount[lane] - 3] && liveBlockFlags[lane][liveBlockCount[lane] - 1] == FLAG_NORMAL && liveBlockFlags[lane][liveBlockCount[lane] - 2] == FLAG_NORMAL && liveBlockFlags[lane][liveBlockCount[lane] - 3] == FLAG_NORMAL) {
								effectTimer[lane] = 10;
								liveBlockMarks[lane][liveBlockCount[lane] - 1] = MARK_MATCH;
								liveBlockMarks[lane][liveBlockCount[lane] - 2] = MARK_MATCH;
								liveBlockMarks[lane][liveBlockCount[lane] - 3] = MARK_MATCH;
								payMatch();
								laneState[lane] = MARK_MATCH_DOWN;
								break;
							}
							finishLane(lane);
							break;
						}
						liveBlockMarks[lane][block] = MARK_NORMAL;
						activeBlock[lane]++;
					}
				}
				break;
				case MARK_MATCH_UP: {
					effectTimer[lane]--;
					if (effectTimer[lane] < 0) {
						liveBlockMarks[lane][0] = MARK_FADE;
						liveBlockMarks[lane][1] = MARK_FADE;
						liveBlockMarks[lane][2] = MARK_FADE;
						laneState[lane] = DING_UP;
					}
				}
				break;
				case MARK_MATCH_DOWN: {
					effectTimer[lane]--;
					if (effectTimer[lane] < 0) {
						liveBlockMarks[lane][liveBlockCount[lane] - 1] = MARK_FADE;
						liveBlockMarks[lane][liveBlockCount[lane] - 2] = MARK_FADE;
						liveBlockMarks[lane][liveBlockCount[lane] - 3] = MARK_FADE;
						laneState[lane] = DING_DOWN;
					}
				}
				break;
				case DING_UP: {
					// Removes the top three by shifting the rest up three indices. The shifted
					// blocks keep their old y, so STACK_IN slides them up into their new targets,
					// starting at index 0.
					int dst = 0;
					for (int src = 3; src < liveBlockCount[lane]; src++) {
						liveBlockTypes[lane][dst] = liveBlockTypes[lane][src];
						liveBlockFlags[lane][dst] = liveBlockFlags[lane][src];
						liveBlockX[lane][dst] = liveBlockX[lane][src];
						liveBlockY[lane][dst] = liveBlockY[lane][src];
						dst++;
					}
					liveBlockCount[lane] -= 3;
					layoutBlocks(lane);
					for (int i = 1; i < liveBlockCount[lane]; i++) {
						liveBlockMarks[lane][i] = MARK_LATENT;
					}
					// A lane emptied by the match goes straight back to IDLE.
					if (liveBlockCount[lane] > 0) {
						liveBlockMarks[lane][0] = MARK_NORMAL;
						activeBlock[lane] = 0;
						laneState[lane] = STACK_IN;
					} else {
						laneState[lane] = IDLE;
					}
				}
				break;
				case DING_DOWN: {
					// The matched three are the last entries, so reducing the count drops them;
					// the rest slide down through STACK_OUT_UP from the last block.
					liveBlockCount[lane] -= 3;
					layoutBlocks(lane);
					for (int i = 0; i < liveBlockCount[lane] - 1; i++) {
						liveBlockMarks[lane][i] = MARK_LATENT;
					}
					if (liveBlockCount[lane] > 0) {
						liveBlockMarks[lane][liveBlockCount[lane] - 1] = MARK_NORMAL;
						activeBlock[lane] = liveBlockCount[lane] - 1;
						laneState[lane] = STACK_OUT_UP;
					} else {
						laneState[lane] = IDLE;
					}
				}
				break;
				case CLEAR: {
					// Scans every slot, because removed blocks stay in place with type -1.
					for (int i = 0; i < maxVisibleBlocks; i++) {
						if (liveBlockTypes[lane][i] == -1) {
							continue;
						}
						liveBlockX[lane][i] = liveBlockX[lane][i] + liveBlockSpeedX6[lane][i];
						// -1728 is -27 pixels, so a block is removed once fully past the left edge
						// or beyond the right edge. The lane becomes idle when the count reaches
						// 0.
						if (liveBlockX[lane][i] < -1728 || liveBlockX[lane][i] > SpinWheelScreen.screenWidth << 6) {
							liveBlockTypes[lane][i] = -1;
							liveBlockCount[lane]--;
							if (liveBlockCount[lane] == 0) {
								laneState[lane] = IDLE;
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Repaints levelImage only under blocks that move or vanish (NORMAL or FADE). In CLEAR the
	 * coordinates are fixed point, so they are shifted down first.
	 */
	public static final void eraseBlocks() {
		for (int lane = 0; lane < 2; lane++) {
			if (laneState[lane] == CLEAR) {
				for (int i = 0; i < maxVisibleBlocks; i++) {
					if (liveBlockTypes[lane][i] != -1 && liveBlockMarks[lane][i] == MARK_NORMAL) {
						SpinWheelScreen.drawLevelImage(liveBlockX[lane][i] >> 6, liveBlockY[lane][i] >> 6, 28, 21);
					}
				}
				continue;
			}
			for (int i = 0; i < liveBlockCount[lane]; i++) {
				if (liveBlockMarks[lane][i] == MARK_NORMAL || liveBlockMarks[lane][i] == MARK_FADE) {
					SpinWheelScreen.drawLevelImage(liveBlockX[lane][i], liveBlockY[lane][i], 28, 21);
				}
			}
		}
	}

	public static final void drawLanes() {
		for (int lane = 0; lane < 2; lane++) {
			if (queuedTopCount[lane] > 0) {
				// The queue heads are previewed at the positions where they will spawn.
				SpinWheelScreen.drawBlock(queuedTopFlags[lane][0], queuedTopTypes[lane][0], originX[lane], dropTop - 20);
			}
			if (queuedBottomCount[lane] > 0) {
				SpinWheelScreen.drawBlock(queuedBottomFlags[lane][0], queuedBottomTypes[lane][0], originX[lane], dropBottom + 1);
			}
			if (laneState[lane] == CLEAR) {
				for (int i = 0; i < maxVisibleBlocks; i++) {
					if (liveBlockTypes[lane][i] == -1) {
						continue;
					}
					SpinWheelScreen.drawBlock(liveBlockFlags[lane][i], liveBlockTypes[lane][i], liveBlockX[lane][i] >> 6, liveBlockY[lane][i] >> 6);
				}
				continue;
			}
			for (int i = 0; i < liveBlockCount[lane]; i++) {
				// FADE blocks are not drawn again, leaving the background eraseBlocks painted.
				if (liveBlockMarks[lane][i] == MARK_FADE) {
					continue;
				}
				SpinWheelScreen.drawBlock(liveBlockFlags[lane][i], liveBlockTypes[lane][i], liveBlockX[lane][i], liveBlockY[lane][i]);
				if (liveBlockMarks[lane][i] == MARK_MATCH) {
					// The yellow band starts at y + effectTimer and is 20 - 2*effectTimer tall, so
					// it opens from the middle to the full 20 pixels as the timer falls.
					SpinWheelScreen.fillContentRect(liveBlockX[lane][i], liveBlockY[lane][i] + effectTimer[lane], 27, 20 - (effectTimer[lane] << 1), 0x00FFFF00);
				}
			}
			// Blink a coloured bar between neighbouring blocks of the same type.
			if (laneState[lane] == IDLE && frameDelay < 5) {
				for (int i = 0; i < liveBlockCount[lane] - 1; i++) {
					if (liveBlockFlags[lane][i] == FLAG_NORMAL && liveBlockFlags[lane][i + 1] == FLAG_NORMAL && liveBlockTypes[lane][i] == liveBlockTypes[lane][i + 1]) {
						SpinWheelScreen.fillContentRect(liveBlockX[lane][i], liveBlockY[lane][i + 1] - 1, 27, 3, palette[liveBlockTypes[lane][i]]);
					}
				}
			}
		}
	}

	public static void buildBackground() {
		// The content area is centred in a 240x320 image, so lane coordinates are offset by half
		// the spare width and height.
		int leftX = (240 - SpinWheelScreen.screenWidth) / 2 + originX[0];
		int rightX = (240 - SpinWheelScreen.screenWidth) / 2 + originX[1];
		int laneTop = (320 - SpinWheelScreen.contentHeight) / 2 + dropTop;
		int laneBottom = (320 - SpinWheelScreen.contentHeight) / 2 + dropBottom;
		Image image = Image.createImage(240, 320);
		Graphics graphics = image.getGraphics();
		graphics.drawImage(SpinWheelScreen.levelImage, 0, 21, 0);
		for (int row = 0; row < maxVisibleBlocks; row++) {
			// Each row clips a 31x20 window around the lane and draws iconImage shifted left by
			// 206 into it.
			graphics.setClip(leftX - 1, laneTop + row * 20, 31, 20);
			graphics.drawImage(SpinWheelScreen.iconImage, leftX - 206, laneTop + row * 20, 0);
			graphics.setClip(rightX - 1, laneTop + row * 20, 31, 20);
			graphics.drawImage(SpinWheelScreen.iconImage, rightX - 206, laneTop + row * 20, 0);
		}
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawLine(leftX - 1, laneTop, leftX - 1 + 29, laneTop);
		graphics.drawLine(rightX - 1, laneTop, rightX - 1 + 29, laneTop);
		graphics.drawLine(leftX - 1, laneBottom, leftX - 1 + 29, laneBottom);
		graphics.drawLine(rightX - 1, laneBottom, rightX - 1 + 29, laneBottom);
		// The composited background replaces levelImage, so calling this method again layers onto
		// the previous result.
		SpinWheelScreen.levelImage = image;
		// The previous levelImage is no longer referenced, so a collection is requested.
		System.gc();
	}
}
