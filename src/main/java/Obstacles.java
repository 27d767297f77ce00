/**
 * The items that fall through the play area between the two lanes. The avatar flies to one, and
 * there keys 1, 3, 7 and 9 send it to the top or the bottom of a lane, where LaneBoard takes it
 * in as a block; key 5 lets it go. Grey blocks never match, and from level 2 on a grey block
 * holds the avatar that reaches it until key 5 shakes it off or the block crumbles.
 */
public final class Obstacles {

	/**
	 * At most six items at once; spawn adds none while all six are in use.
	 */
	private static final int MAX_ITEMS = 6;

	/**
	 * LOOSE items fall like FALLING ones, but findTarget skips them, so an item let go is not
	 * taken again.
	 */
	private static final int FREE = 0;
	private static final int FALLING = 1;
	private static final int LOOSE = 2;
	private static final int FLYING = 3;

	private static final byte FLAG_GREY = 1;

	// Places in 1/64 pixel, content-area coordinates.
	public static int[] itemX = new int[MAX_ITEMS];
	public static int[] itemY = new int[MAX_ITEMS];
	public static byte bannerSlot;
	public static boolean speedsUp;

	private static final int[] itemState = new int[MAX_ITEMS];
	private static final byte[] itemType = new byte[MAX_ITEMS];
	private static final byte[] itemFlag = new byte[MAX_ITEMS];
	/**
	 * Key 5 presses still needed before a holding block lets go; 0 means it does not hold.
	 */
	private static final int[] grip = new int[MAX_ITEMS];
	private static final int[] destLane = new int[MAX_ITEMS];
	private static final int[] destEnd = new int[MAX_ITEMS];

	private static int colours;
	private static int greyChance;
	private static int holdPresses;
	/**
	 * Fall speed in 1/64 pixel per frame: 48 at level 0 is 0.75 pixel, 80 at level 4 is 1.25.
	 */
	private static int fallSpeed;

	/**
	 * Level 0 has three colours, level 1 adds grey blocks, from level 2 on grey blocks hold the
	 * avatar, and level 3 adds the fourth colour; each of these levels opens with the banner that
	 * explains it. Later levels bring nothing new, fall faster and blink text line 54 instead.
	 */
	public static final void init(int level) {
		for (int i = 0; i < MAX_ITEMS; i++) {
			itemState[i] = FREE;
		}
		if (level < 3) {
			colours = 3;
		} else {
			colours = 4;
		}
		// One item in greyChance is grey, 0 for none.
		if (level < 1) {
			greyChance = 0;
		} else {
			greyChance = 5;
		}
		// Presses of key 5 that shake off a holding grey block, 0 where grey blocks do not hold.
		if (level < 2) {
			holdPresses = 0;
		} else {
			// Level 2 gives 3 presses, level 3 gives 3, level 4 gives 4.
			holdPresses = 2 + level / 2;
		}
		fallSpeed = 48 + 8 * level;
		if (level < 4) {
			bannerSlot = (byte) level;
		} else {
			bannerSlot = -1;
		}
		// Levels from 4 on have no banner and speed up instead.
		speedsUp = bannerSlot == -1;
	}

	/**
	 * Drops a new item in at the top, at a random place between the lanes; with every slot
	 * taken nothing comes.
	 */
	public static final void spawn() {
		for (int i = 0; i < MAX_ITEMS; i++) {
			if (itemState[i] == FREE) {
				itemType[i] = (byte) SpinWheelScreen.randomInRange(0, colours - 1);
				if (greyChance > 0 && SpinWheelScreen.randomInRange(1, greyChance) == 1) {
					itemFlag[i] = FLAG_GREY;
				} else {
					itemFlag[i] = 0;
				}
				grip[i] = 0;
				// At least 40 pixels from each lane's origin, so the origins must be 80 or more
				// pixels apart; with origins 5 and 207 the range is 45 to 167 pixels.
				itemX[i] = SpinWheelScreen.randomInRange(LaneBoard.originX[0] + 40, LaneBoard.originX[1] - 40) << 6;
				// Starts 20 pixels above the top, one item height, so it slides into view.
				itemY[i] = -20 << 6;
				itemState[i] = FALLING;
				return;
			}
		}
	}

	// Puts the background back over every item's old place.
	public static final void erase() {
		for (int i = 0; i < MAX_ITEMS; i++) {
			if (itemState[i] != FREE) {
				// 28 by 20 pixels covers one item.
				SpinWheelScreen.drawLevelImage(itemX[i] >> 6, itemY[i] >> 6, 28, 20);
			}
		}
	}

	/**
	 * Items fall, but the one the avatar flies to or stays at; once the avatar takes no more, that
	 * one is let go as key 5 lets it go, but for a block that holds it. An item that leaves the
	 * bottom is gone. A sent item flies to its lane's end and is queued there.
	 */
	public static final void update() {
		int held = Avatar.getTargetOrNone();
		// Short-circuit order matters: letGo runs only once the avatar takes no more, and fails
		// for a holding block, which then keeps the avatar.
		if (held != -1 && (HudRenderer.health == 0 || HudRenderer.isDepleted()) && letGo(held)) {
			Avatar.enterWaiting();
			held = -1;
		}
		for (int i = 0; i < MAX_ITEMS; i++) {
			switch (itemState[i]) {
				case FALLING:
				case LOOSE: {
					// Only the item the avatar is at stays put; it still leaves the slot if
					// already past the bottom.
					if (i != held) {
						itemY[i] += fallSpeed;
					}
					if (itemY[i] >> 6 >= SpinWheelScreen.contentHeight) {
						itemState[i] = FREE;
					}
					break;
				}
				case FLYING: {
					int dx = (LaneBoard.originX[destLane[i]] << 6) - itemX[i];
					int dy;
					if (destEnd[i] == 0) {
						// The top end is 20 pixels, one item, above dropTop; the bottom end is
						// just below dropBottom.
						dy = (LaneBoard.dropTop - 20 << 6) - itemY[i];
					} else {
						dy = (LaneBoard.dropBottom + 1 << 6) - itemY[i];
					}
					// Each frame covers a quarter of the way; within 2 pixels the item arrives.
					if (Math.abs(dx) + Math.abs(dy) < 128) {
						if (destEnd[i] == 0) {
							LaneBoard.enqueueTop(destLane[i], itemFlag[i], itemType[i]);
						} else {
							LaneBoard.enqueueBottom(destLane[i], itemFlag[i], itemType[i]);
						}
						itemState[i] = FREE;
					} else {
						itemX[i] += dx / 4;
						itemY[i] += dy / 4;
					}
					break;
				}
			}
		}
	}

	public static final void draw() {
		for (int i = 0; i < MAX_ITEMS; i++) {
			// A holding block is drawn by drawLayers instead, so no item is drawn twice.
			if ((itemState[i] == FALLING || itemState[i] == LOOSE) && grip[i] == 0) {
				SpinWheelScreen.drawBlock(itemFlag[i], itemType[i], itemX[i] >> 6, itemY[i] >> 6);
			}
		}
	}

	// Sent items and a block that holds the avatar are drawn over the avatar.
	public static final void drawLayers() {
		for (int i = 0; i < MAX_ITEMS; i++) {
			// && binds tighter: every FLYING item, or any item in use that holds the avatar.
			if (itemState[i] == FLYING || itemState[i] != FREE && grip[i] > 0) {
				SpinWheelScreen.drawBlock(itemFlag[i], itemType[i], itemX[i] >> 6, itemY[i] >> 6);
			}
		}
	}

	public static final boolean isClear() {
		for (int i = 0; i < MAX_ITEMS; i++) {
			if (itemState[i] != FREE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The lowest falling item that has come down far enough for the avatar to hover over it, or
	 * -1. Once health is gone or the level's goal is reached the avatar takes no more, so the rest
	 * fall away.
	 */
	public static final int findTarget() {
		if (HudRenderer.health == 0 || HudRenderer.isDepleted()) {
			return -1;
		}
		int best = -1;
		for (int i = 0; i < MAX_ITEMS; i++) {
			// 1920 is 30 pixels. With equal heights the lower slot index wins, since only a
			// strictly lower item replaces the best.
			if (itemState[i] == FALLING && itemY[i] >= 1920 && (best == -1 || itemY[i] > itemY[best])) {
				best = i;
			}
		}
		return best;
	}

	// The avatar has reached item i: a grey block holds it where this level's grey blocks do.
	public static final void reach(int i) {
		if (itemFlag[i] == FLAG_GREY) {
			// holdPresses is 0 below level 2, so grey blocks there hold nothing.
			grip[i] = holdPresses;
		} else {
			grip[i] = 0;
		}
	}

	public static final boolean isCaught(int i) {
		return grip[i] > 0;
	}

	// The block that held the avatar too long crumbles.
	public static final void expire(int i) {
		grip[i] = 0;
		itemState[i] = FREE;
	}

	/**
	 * Sends item i to the top (end 0) or bottom (end 1) of a lane; refused while the item holds
	 * the avatar or the lane is busy.
	 */
	public static final boolean moveTo(int i, int lane, int end) {
		if (grip[i] > 0 || !LaneBoard.isLaneIdle(lane)) {
			return false;
		}
		destLane[i] = lane;
		destEnd[i] = end;
		// The item flies from wherever it is now.
		itemState[i] = FLYING;
		return true;
	}

	// Key 5: a free item is let go and falls on; a holding one is not.
	public static final boolean letGo(int i) {
		if (grip[i] > 0) {
			return false;
		}
		itemState[i] = LOOSE;
		return true;
	}

	// Key 5 at a holding block loosens its grip by one.
	public static final void loosen(int i) {
		// Stops at 0; letGo then succeeds.
		if (grip[i] > 0) {
			grip[i]--;
		}
	}
}
