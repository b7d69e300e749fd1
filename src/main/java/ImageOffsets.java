/*
 * A per-actor state machine for a 16-pixel tile game. Each instance holds an actor's kind, tile
 * and pixel position, facing, animation counters and current state. spawn and place set the actor
 * up, and the start methods pick a state and prime its timer or frame counter. Each tick, update
 * runs one step of that state, and advance moves a walking actor and applies tile, link, door,
 * switch and trigger effects through GameCanvas. draw cuts one 16x16 cell out of the actor's sheet
 * and draws it. GameCanvas.player, enemy and targetActor are shared between instances and read or
 * written here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageOffsets {
	private static final int frameLimit = 20;
	// Actor kinds
	private static final int kindEmpty = 0;
	private static final int kindWall = 1;
	private static final int kindPath = 2;
	private static final int kindWater = 3;
	private static final int kindRock = 4;
	private static final int kindTree = 5;
	private static final int kindBridge = 6;
	private static final int kindGrass = 7;
	private static final int kindSand = 8;
	private static final int kindSkull = 9;
	private static final int kindLink = 10;
	private static final int kindDoor = 11;
	private static final int kindSwitch = 12;
	private static final int kindBlock = 13;
	private static final int kindHeavyBlock = 14;
	private static final int kindPlayer = 15;
	private static final int kindGhost = 16;
	private static final int kindMonsterBack = 17;
	private static final int kindMonsterLeft = 18;
	private static final int kindMonsterRight = 19;
	private static final int effectSheet = 20;

	public static final byte[] validTiles = {
		(byte)kindEmpty,
		(byte)kindWall,
		(byte)kindPath,
		(byte)kindWater,
		(byte)kindRock,
		(byte)kindTree,
		(byte)kindBridge,
		(byte)kindGrass,
		(byte)kindSand,
		(byte)9,
		(byte)15,
		(byte)16,
		(byte)19,
		(byte)21,
		(byte)22,
		(byte)23,
		(byte)66,
		(byte)81,
		(byte)89,
		(byte)97
	};

	// Direction (0-3)
	private static final int dirUp = 0;
	private static final int dirRight = 1;
	private static final int dirDown = 2;
	private static final int dirLeft = 3;

	// Actor state (0-16)
	private static final int phaseIdle = 0;
	private static final int phaseStart = 1;
	private static final int phaseBump = 2;
	private static final int phaseMove = 3;
	private static final int phaseHold = 4;
	private static final int phaseCaught = 5;
	private static final int phaseJump = 6;
	private static final int phaseSwim = 7;
	private static final int phaseClimb = 8;
	private static final int phaseFall = 9;
	private static final int phaseSpin = 10;
	private static final int phaseShake = 11;
	private static final int phaseRise = 12;
	private static final int phaseSink = 13;
	private static final int phaseGlide = 14;
	private static final int phaseAppear = 15;
	private static final int phaseVanish = 16;

	// Step size and tile codes
	private static final int stepDelay = 3;
	private static final int stepCount = 4;
	private static final int stepHalf = 5;
	private static final int stepQuarter = 6;
	private static final int stepEighth = 8;
	private static final int stepTwelfth = 12;
	private static final int stepThirteen = 13;
	private static final int stepFourteen = 14;
	private static final int tileLit = 15;
	private static final int tileLitAround = 16;
	private static final int tileDark = 17;
	private static final int stepEighteen = 18;
	private static final int stepTwentyOne = 21;
	private static final int stepTwentyTwo = 22;
	private static final int stepTwentyThree = 23;
	private static final int stepTwentyFour = 24;
	private static final int stepTwentyFive = 25;
	private static final int stepTwentySix = 26;
	private static final int stepTwentySeven = 27;
	private static final int stepTwentyEight = 28;
	private static final int stepTwentyNine = 29;
	private static final int stepThirty = 30;
	private static final int stepThirtyOne = 31;
	private static final int stepThirtyTwo = 32;
	private static final int stepThirtyThree = 33;
	private static final int stepThirtyFour = 34;
	private static final int stepThirtyFive = 35;
	private static final int stepThirtySix = 36;
	private static final int stepThirtySeven = 37;
	private static final int stepFifty = 50;
	private static final int stepFiftyOne = 51;
	private static final int stepFiftyTwo = 52;
	private static final int stepFiftyThree = 53;
	private static final int stepFiftyFour = 54;
	private static final int stepFiftyFive = 55;
	private static final int stepFiftySix = 56;
	private static final int stepFiftySeven = 57;
	private static final int stepFiftyEight = 58;
	private static final int stepFiftyNine = 59;
	private static final int stepSixty = 60;
	private static final int stepSixtyOne = 61;
	private static final int stepSixtyTwo = 62;
	private static final int stepSixtyThree = 63;

	// Direction: X, Y
	private static final byte[][] directionOffsets = {
			{0, -1},
			{1, 0},
			{0, 1},
			{-1, 0}
		};

	// Idle animation frames and their durations
	private static final int blinkDelay = 100;
	/**
	 * Parallel to blinkTimes: phaseStart shows each frame for its time plus one tick, so entry 0
	 * lasts 7 ticks and entry 8 lasts 51, then the loop wraps to entry 0.
	 */
	private static final byte[] blinkFrames = {27, 25, 26, 25, 26, 25, 26, 25, 24};
	private static final byte[] blinkTimes  = {6,  2,  2,  2,  2,  2,  2,  2,  50};
	/**
	 * setFacing uses the six-entry list for even facings (up, down) and the five-entry list for
	 * odd ones (left, right); phaseBump and advance cycle through whichever list it chose.
	 */
	private static final byte[] walkFrames = {2, 1, 0, 0, 1, 2};
	private static final byte[] walkFramesShort = {2, 0, 0, 1, 2};

	/**
	 * startFall sets frame to -1, so the first phaseFall tick shows entry 0; after all 23 entries
	 * the actor turns invisible and enters phaseJump, for which update has no case.
	 */
	private static final byte[] fallFrames = {
			27, 27, 27, 27, 27, 27, 28, 29, 28, 29, 28, 29, 28, 29, 28, 29,
			30, 31, 32, 33, 34, 35, 36
		};

	/**
	 * Played by phaseCaught from entry 0 after startCaught sets frame to -1; reaching the 23rd
	 * step switches to phaseJump, with the actor still visible.
	 */
	private static final byte[] caughtFrames = {
			42, 42, 42, 42, 42, 42, 38, 38, 39, 39,
			40, 40, 41, 41, 41, 40, 40, 40, 41, 41, 41, 40, 40
		};

	private static final int maxWait = 60;

	/**
	 * Ticks per step for phaseShake and the pause length set by startBump.
	 */
	private static final int waitFrames = 3;
	private static final byte[] shakeFrames = {12, 13, 14, 12, 13, 14, 12, 13, 14, 12};
	/**
	 * The ten offsets sum to (0, 0), so the shake leaves the actor where it started. startShake
	 * applies entry 0 and phaseShake applies entries 1 to 9.
	 */
	private static final byte[][] shakeOffsets = {
			{0, 2},
			{2, 0},
			{0, -2},
			{0, -2},
			{-2, 0},
			{-2, 0},
			{0, 2},
			{0, 2},
			{2, 0},
			{0, -2}
		};

	/**
	 * Four entries drawn from the effect sheet for phaseAppear and phaseVanish; the fourth tick
	 * after the start finishes the effect.
	 */
	private static final byte[] hopFrames = {0, 1, 0, 1};

	private Image image;
	private byte[] frames;
	public int kind;
	private boolean isPlayer;
	public int state;
	public int lifetime;
	/**
	 * -1 means nothing is carried; for the enemy, the player's hand-over code treats -1 as "give
	 * it the next item". On doors it is the level passed to enterLevel when above zero, and on
	 * links it becomes the mover's target.
	 */
	public int carried = -1;
	public int pendingKind;
	public int frame;
	public int timer;
	public int target;
	public int pixelX;
	public int pixelY;
	public int tileX;
	public int tileY;
	public int nextTileX;
	public int nextTileY;
	public int facing;
	public int tile;
	private int nextTile;
	public boolean onBridge;
	public boolean flying;
	public boolean aboveOverlay;
	/**
	 * Pixels left in the current move or climb; advance tests it at exactly 12, 8 and 0, so moves
	 * must start at 16 and step by 4.
	 */
	private int stepsLeft;
	public int frameIndex;
	/**
	 * While above zero, draw adds 12 to the frame index; phaseBump counts it down to end the bump,
	 * advance only lowers it.
	 */
	private int pauseTicks = 0;
	/**
	 * Set by setFacing, startMove and startBump, so the next idle tick calls resetState to clear
	 * pause and frame offsets.
	 */
	private boolean dirty = false;

	private static final int tileSizeBits = 8;
	private static final int rowCount = 4;
	public boolean visible;
	public int index;
	private static final int colCount = 6;
	/**
	 * Squared catch distances: dy*dy < 16 allows at most 3 pixels vertically, dx*dx < 144 at most
	 * 11 horizontally.
	 */
	public static int distSqY = 16;
	public static int distSqX = 144;

	public ImageOffsets(int index) {
		this.index = index;
	}

	/**
	 * Resets position, state, visibility and bridge flag, but keeps kind, image, timer and
	 * carried; interactWith relies on this and sets state and visibility again afterward.
	 */
	public void place(int tileX, int tileY, int facing) {
		this.tileX = tileX;
		this.nextTileX = tileX;
		this.tileY = tileY;
		this.nextTileY = tileY;
		this.tile = GameCanvas.getTile(tileX, tileY);

		this.facing = facing;

		// Tiles are 16 pixels, so tile 3 starts at pixel 48. Every kind except links, switches and
		// doors is drawn 8 pixels higher.
		this.pixelX = tileX << 4;
		this.pixelY = tileY << 4;
		if (kind != kindLink && kind != kindSwitch && kind != kindDoor) {
			pixelY -= 8;
		}
		// Doors and kinds from kindPlayer upward start on frame 1. Others start on frame 0.
		if (kind != kindDoor && kind < kindPlayer) {
			this.frameIndex = 0;
		} else {
			this.frameIndex = 1;
		}
		
		// Called with the same facing just stored, so frame is not reset here, but the walk frame
		// list and dirty flag are still set for that facing.
		setFacing(facing);
		this.state = 0;
		this.visible = true;
		this.onBridge = false;
	}

	/**
	 * kind must be set before place, since place reads it for the 8-pixel lift and starting frame
	 * index.
	 */
	public void spawn(int tileX, int tileY, int facing, int kind) {
		this.kind = kind;
		// Only kindPlayer actors count as the player.
		this.isPlayer = (kind == kindPlayer);
		loadImage();
		this.timer = 0;
		this.frame = 0;
		this.pendingKind = kindEmpty;
		this.target = -1;
		this.carried = -1;
		place(tileX, tileY, facing);
	}

	public void loadImage() {
		this.image = GameCanvas.frames[this.kind];
	}

	/**
	 * Moves take four ticks: stepsLeft 16 drops by 4 per advance, so the actor covers 4 pixels per
	 * tick toward the neighbour given by directionOffsets[dir].
	 */
	public void startMove(int dir, int nextTile, boolean flying, boolean slowed) {
		this.nextTileX = this.tileX + directionOffsets[dir][0];
		this.nextTileY = this.tileY + directionOffsets[dir][1];
		this.nextTile = nextTile;
		this.flying = flying;
		// The actor is drawn above overlays if it starts on a bridge or travels flying; advance
		// copies flying into onBridge once the step completes.
		this.aboveOverlay = (this.onBridge) | flying;
		this.state = phaseMove;
		this.dirty = true;
		this.stepsLeft = 16;
		// Only kindPlayer is slowed. Nine paused ticks outlast the 4-tick move, so the pause frames
		// continue afterward.
		this.pauseTicks = (this.kind == kindPlayer && slowed) ? 9 : 0;
		setFacing(dir);
	}

	/**
	 * With pauseTicks at 3, phaseBump plays three walk frames, with the pause offset, and then
	 * returns to idle without moving.
	 */
	public void startBump() {
		this.dirty = true;
		this.pauseTicks = waitFrames;
		this.state = phaseBump;
	}

	/**
	 * Entry 0 of the shake is applied here, so update's phaseShake continues from entry 1 after
	 * three ticks; the full shake takes 30 ticks and then calls GameCanvas.moveEnemy.
	 */
	public void startShake() {
		this.frame = 0;
		this.timer = waitFrames;
		this.frameIndex = shakeFrames[0];
		this.pixelX += shakeOffsets[0][0];
		this.pixelY += shakeOffsets[0][1];
		this.state = phaseShake;
	}

	/**
	 * Drops the actor one tile down: phaseClimb adds 8 pixels per tick, so the 16 steps take two
	 * ticks and the actor faces down on frame 30.
	 */
	public void startLeap(int nextTile) {
		this.state = phaseClimb;
		this.nextTile = nextTile;
		this.nextTileX = this.tileX;
		this.nextTileY = this.tileY + 1;
		this.stepsLeft = 16;
		this.facing = dirDown;
		this.frameIndex = 30;
	}

	/**
	 * phaseSpin counts time ticks down to zero before resetting to idle; a time of 0 would
	 * decrement past zero and never end.
	 */
	public void startShove(int time) {
		GameDevice.playMelody(3, 1);
		this.state = phaseSpin;
		this.facing = dirDown;
		this.timer = time;
		this.frameIndex = 42;
	}

	public void startFall() {
		GameDevice.playMelody(2, 1);
		this.frame = -1;
		this.state = phaseFall;
	}

	public void startCaught() {
		GameDevice.playMelody(0, 1);
		this.frame = -1;
		this.state = phaseCaught;
	}

	/**
	 * Swaps in the effect sheet for the hop animation; when it ends, phaseAppear calls loadImage
	 * to restore the actor's own sheet.
	 */
	public void startAppear() {
		GameDevice.playMelody(4, 1);
		this.frame = 0;
		this.frameIndex = hopFrames[0];
		this.image = GameCanvas.frames[effectSheet];
		this.state = phaseAppear;
	}

	public void startVanish() {
		if (this.kind == kindGhost) {
			GameDevice.playMelody(8, 1);
		} else {
			GameDevice.playMelody(5, 1);
		}
		this.frame = 0;
		this.frameIndex = hopFrames[0];
		this.image = GameCanvas.frames[effectSheet];
		this.state = phaseVanish;
	}

	/**
	 * The frame counter is reset only when the direction changes, so repeated moves the same way
	 * keep the walk cycle going.
	 */
	public void setFacing(int facing) {
		if (this.facing != facing) {
			this.frame = 0;
			this.facing = facing;
		}
		if ((facing & 0x1) == 0) {
			this.frames = walkFrames;
		} else {
			this.frames = walkFramesShort;
		}
		this.dirty = true;
	}

	/**
	 * A single subtraction wraps the sum, which is enough for facings 0 to 3 and deltas 0 to 4;
	 * for example, facing 3 plus delta 2 gives 5, then 1.
	 */
	public void turnBy(int delta) {
		this.facing += delta;
		if (this.facing > dirLeft) {
			this.facing -= 4;
		}
	}

	/**
	 * Kinds 15 to 17 go back to frame index 1, the middle of their three walk frames once draw
	 * adds facing times 3.
	 */
	public void resetState() {
		this.state = phaseIdle;
		if (this.kind >= kindPlayer && this.kind <= kindMonsterBack) {
			this.frameIndex = 1;
		}
		if (this.kind == kindPlayer) {
			// Starts the player's idle delay: phaseIdle counts frame down from 100 and starts the
			// blink after about 100 ticks.
			this.frame = 100;
		}
		this.pauseTicks = 0;
		this.dirty = false;
	}

	/**
	 * timer must be at least 1; phaseHold decrements before testing for zero, so a start of 1
	 * returns to idle on the next tick.
	 */
	public void startCountdown(int time) {
		this.timer = time;
		this.state = phaseHold;
	}

	/**
	 * The catch test runs before the state switch on every tick, so a monster catches the player
	 * even in the middle of its own move.
	 */
	public void update() {
		// Kinds above 16 catch the player when close enough
		if (this.kind > kindGhost) {
			ImageOffsets player = GameCanvas.player;
			// Only players in states below phaseCaught can be caught, so a player already caught,
			// falling or teleporting is not caught again, and both must be on the same layer.
			if (player.state < phaseCaught && player.flying == this.flying) {
				int dy = this.pixelY - player.pixelY;
				if (dy * dy < distSqY) {
					int dx = this.pixelX - player.pixelX;
					if (dx * dx < distSqX) {
						player.startCaught();
					}
				}
			}
		}
		switch (this.state) {
		case phaseIdle:
			if (this.dirty) {
				resetState();
			}
			// Player idle animation
			if (this.kind == kindPlayer) {
				this.frame -= 1;
				if (this.frame < 0) {
					this.frame = 0;
					this.frameIndex = blinkFrames[0];
					this.timer = blinkTimes[0];
					this.state = phaseStart;
				}
			} else if (this.kind == kindSkull) {
				this.frame = 1 - this.frame;
				if (this.frame == 0) {
					this.frameIndex++;
					if (this.frameIndex > 5) {
						this.frameIndex = 0;
					}
				}
			} else if (this.kind >= kindMonsterBack) {
				// Monsters try to move every frame
				// and turn if blocked by the cell ahead
				if (!GameCanvas.tryMove(this, this.facing)) {
					// Turns are added to facing modulo 4: 2 reverses, 3 turns left and 1 turns
					// right; for example, a kindMonsterLeft facing up (0) turns to 3, left.
					int turn = 0;
					switch (this.kind) {
					case kindMonsterBack:  turn = 2; break; // Turn backward
					case kindMonsterLeft:  turn = 3; break;
					case kindMonsterRight:  turn = 1; break;
					}
					// Compute next facing for changes
					int nextFacing = this.facing + turn;
					if (nextFacing > dirLeft) {
						nextFacing -= 4;
					}
					// kindMonsterLeft and above turn without checking the cell. kindMonsterBack turns
					// only if its reversed direction is walkable.
					boolean walkable = (this.kind >= kindMonsterLeft ||
							GameCanvas.isWalkable(this.tileX, this.tileY, this.kind, nextFacing, this.onBridge));
					// True if open ahead
					if (walkable) {
						// Turn to open space ahead
						turnBy(turn);
					} else {
						// A blocked kindMonsterBack that cannot reverse presses the switch under
						// it instead of turning.
						ImageOffsets other = GameCanvas.actorAt(this.tileX, this.tileY);
						if (other != null && other.kind == kindSwitch) {
							other.markPending();
						}
					}
					// Pause briefly before the next move
					this.timer = 1;
					// Each blocked attempt costs one idle tick through phaseHold before tryMove
					// runs again.
					this.state = phaseHold;
				}
			}
			break;
		// Loops the blink cycle until another state is set; frame wraps from 9 back to 0.
		case phaseStart:
			// Idle animation
			if (this.timer > 0) {
				this.timer--;
			} else {
				this.frame++;
				if (this.frame >= blinkFrames.length) {
					this.frame = 0;
				}
				this.frameIndex = blinkFrames[this.frame];
				this.timer = blinkTimes[this.frame];
			}
			break;
		case phaseBump:
			// Hold after move
			this.pauseTicks--;
			this.frame++;
			if (this.frame >= this.frames.length) {
				this.frame = 0;
			}
			this.frameIndex = this.frames[this.frame];
			if (this.pauseTicks == 0) {
				this.state = phaseIdle;
			}
			break;
		case phaseMove:
			advance();
			break;
		// Shared by startCountdown and the monster pause after a blocked move.
		case phaseHold:
			// Countdown
			this.timer--;
			if (this.timer == 0) {
				this.state = phaseIdle;
			}
			break;
		// The first tick shows caughtFrames[0] because startCaught left frame at -1.
		case phaseCaught:
			this.frame++;
			if (this.frame == caughtFrames.length) {
				this.state = phaseJump;
			} else {
				this.frameIndex = caughtFrames[this.frame];
			}
			break;
		// Each shake entry lasts waitFrames ticks; the timer is reloaded even on the final step,
		// which is harmless once the state is idle.
		case phaseShake:
			this.timer--;
			if (this.timer == 0) {
				this.frame++;
				if (this.frame >= shakeFrames.length) {
					this.state = phaseIdle;
					GameCanvas.moveEnemy();
				} else {
					this.frameIndex = shakeFrames[this.frame];
					this.pixelX += shakeOffsets[this.frame][0];
					this.pixelY += shakeOffsets[this.frame][1];
				}
				this.timer = waitFrames;
			}
			break;
		// hopFrames has four entries, so frames 1 to 3 are shown on the next three ticks and the
		// fourth tick ends the effect.
		case phaseAppear:
		case phaseVanish:
			this.frame++;
			if (this.frame < hopFrames.length) {
				this.frameIndex = hopFrames[this.frame];
			} else {
				// phaseAppear restores the actor's own image and stays alive. phaseVanish removes it.
				// Both clear targetActor if it points here.
				if (this.state == phaseAppear) {
					// Reset to own image and idle
					this.state = phaseIdle;
					loadImage();
					this.frameIndex = 0;
					this.frame = 0;
				} else {
					// Delete
					GameCanvas.removeActor(this.index);
				}
				if (this == GameCanvas.targetActor) {
					GameCanvas.targetActor = null;
				}
			}
			break;
		case phaseClimb:
			// Climbing moves 8 pixels per tick, so one tile takes two ticks. A tile of 37 or
			// more chains another leap one tile down.
			this.pixelY += 8;
			this.stepsLeft -= 8;
			// stepsLeft starts at 16 in startLeap, so this branch fires on the second tick after
			// the actor has dropped 16 pixels.
			if (this.stepsLeft <= 0) {
				this.tile = this.nextTile;
				this.tileX = this.nextTileX;
				this.tileY = this.nextTileY;
				if (this.tile == stepTwentySix) {
					// With frame 15, phaseFall resumes fallFrames at entry 16. The remaining seven
					// frames are numbered above 29, so the actor sinks 14 pixels.
					this.frame = 15;
					this.state = phaseFall;
				} else if (this.tile >= stepThirtySeven) {
					// Tiles from 37 upward chain leaps, so a column of such tiles keeps the actor
					// dropping one tile per two ticks.
					startLeap(GameCanvas.getTile(this.tileX, this.tileY + 1));
				} else {
					resetState();
				}
			}
			break;
		case phaseFall:
			this.frame++;
			// At 23 the actor hides and enters phaseJump; otherwise frames numbered above 29 each
			// lower it by 2 pixels.
			if (this.frame == fallFrames.length) {
				this.state = phaseJump;
				this.visible = false;
			} else {
				this.frameIndex = fallFrames[this.frame];
				if (this.frameIndex > 29) {
					this.pixelY += 2;
				}
			}
			break;
		case phaseSpin:
			// The spinning actor is hidden while the enemy is shaking and shown otherwise, so it
			// flickers only for the shake's 30 ticks.
			this.visible = (GameCanvas.enemy.state != phaseShake);
			this.timer--;
			if (this.timer == 0) {
				this.state = phaseIdle;
				resetState();
			}
			break;
		case phaseSwim:
			// timer holds the pendingKind copied in interactWith. Values 0 and 2 keep pushing
			// downward and link onward when blocked. Value 1 reappears through startAppear.
			switch (this.timer) {
			case 0:
			case 2:
				// Continue
				if (GameCanvas.tryMove(this, dirDown)) {
					GameDevice.playMelody(12, 1);
					break;
				}
				interactWith(GameCanvas.findActorByType(kindLink, this.target));
				break;
			case 1:
				// With item 4 held, the darkened tiles at the arrival cell are swapped back to lit
				// ones, the reverse of what the hand-over does when item 4 is given away.
				if (GameCanvas.hasItem(4)) {
					GameCanvas.replaceTile(this.nextTileX, this.nextTileY, tileDark, tileLit);
					GameCanvas.replaceTilesAround(this.nextTileX, this.nextTileY, tileDark, tileLitAround);
				}
				this.visible = true;
				startAppear();
				if (this.kind == kindPlayer) {
					GameCanvas.targetActor = this;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Returns whether this actor blocks tile (x, y) for a mover on layer flying heading in dir;
	 * back is the opposite of dir, so for dir 1 (right) back is 3.
	 */
	public boolean isAt(int x, int y, boolean flying, int dir) {
		int back = dir + 2;
		if (back > dirLeft) {
			back -= 4;
		}
		// A moving actor counts only if it shares the mover's layer; one moving the same way as
		// dir never blocks, since it is leaving.
		if (this.state == phaseMove) {
			if (flying == this.flying) {
				// Heading against dir, the actor blocks both the tile it left and the one it is
				// entering.
				if (this.facing == back) {
					// Following
					if (this.nextTileX == x && this.nextTileY == y) {
						return true;
					} else if (this.tileX == x && this.tileY == y) {
						return true;
					}
				} else if (this.facing != dir) {
					// Crossing
					if (x == this.nextTileX) {
						// For a sideways mover, the matching row or column test covers both tiles
						// of its path, because one coordinate is shared by tile and nextTile.
						if (y == this.tileY || y == this.nextTileY) {
							return true;
						}
					} else if (y == this.nextTileY) {
						if (x == this.tileX || x == this.nextTileX) {
							return true;
						}
					}
				}
			}
		} else {
			// A still actor blocks only its own tile, and only when the mover's layer matches
			// onBridge.
			return (this.tileX == x && this.tileY == y && flying == this.onBridge);
		}
		return false;
	}

	/**
	 * other must be non-null; its pendingKind is copied into timer so the following phaseSwim
	 * ticks know whether to keep pushing down or to reappear.
	 */
	private void interactWith(ImageOffsets other) {
		// Relocates to the place the other actor links to
		GameDevice.playMelody(11, 1);
		// The other actor's fields are read first. With pendingKind kindWall, frame and timer hold
		// the destination tile. With kindEmpty or kindPath, frame selects the link actor to jump
		// to.
		int otherPending = other.pendingKind;
		int otherFrame = other.frame;
		int otherTimer = other.timer;
		this.target = other.carried;
		this.timer = otherPending;
		switch (otherPending) {
		case kindEmpty:
		case kindPath:
			{
				ImageOffsets actor = GameCanvas.findActorByType(kindLink, otherFrame);
				place(actor.tileX, actor.tileY, dirDown);
				// The arrival tile is forced to 51, so the next move off this link goes through
				// the tile-51/52 halfway handling in advance.
				this.tile = stepFiftyOne;
				this.target = actor.carried;
				if (this.kind == kindPlayer && otherPending == kindEmpty) {
					GameCanvas.setCameraTarget(actor.tileX, actor.tileY, 6, -8);
				}
			}
			break;
		case kindWall:
			place(otherFrame, otherTimer, dirDown);
			this.tile = GameCanvas.getTile(otherFrame, otherTimer);
			if (this.kind == kindPlayer) {
				GameCanvas.setCameraTarget(otherFrame, otherTimer, 6, -8);
			}
			break;
		default:
			break;
		}
		// These two lines come after place, which would otherwise reset the actor to visible and
		// idle.
		this.visible = false;
		this.state = phaseSwim;
	}

	/**
	 * Called once per phaseMove tick; stepsLeft goes 16, 12, 8, 4, 0, so the tile-51 branch runs
	 * on tick one, the halfway branch on tick two and arrival on tick four.
	 */
	private void advance() {
		// Update visual
		this.pixelX += directionOffsets[this.facing][0] * stepCount;
		this.pixelY += directionOffsets[this.facing][1] * stepCount;
		if (this.pauseTicks > 0) {
			this.pauseTicks--;
		}
		this.stepsLeft -= stepCount;
		// Kinds above 16 toggle frame every tick and frameIndex every second tick, giving a
		// two-frame walk; kinds 15 and 16 step through the list chosen by setFacing.
		if (this.kind > kindGhost) {
			// Two-frame walk
			this.frame = 1 - this.frame;
			if (this.frame == 0) {
				this.frameIndex = 1 - this.frameIndex;
			}
		} else if (this.kind >= kindPlayer) {
			// Player steps
			this.frame++;
			if (this.frame >= this.frames.length) {
				this.frame = 0;
			}
			this.frameIndex = this.frames[this.frame];
		}
		if (this.stepsLeft == 0) {
			// Move animation complete
			this.tile = this.nextTile;
			// The bridge layer is decided by the move's flying flag, so isAt and the enemy
			// hand-over compare against the new layer.
			this.onBridge = this.flying;
			GameCanvas.getTile(this.tileX, this.tileY - 1); // Unused result
			this.tileX = this.nextTileX;
			this.tileY = this.nextTileY;
			this.state = phaseIdle;
			// A switch is pressed and arrival continues; a link teleports and a door either enters
			// its level or does nothing, and both return early so no tile action or enemy
			// hand-over follows.
			ImageOffsets other = GameCanvas.actorAt(this.tileX, this.tileY);
			if (other != null) {
				int otherKind = other.kind;
				if (otherKind == kindSwitch) {
					// Update status
					other.markPending();
				} else {
					if (otherKind == kindLink) {
						interactWith(other);
						// Meeting a link or a door ends the step here. The tile
						// action and the hand-over below are skipped.
						return;
					} else if (otherKind == kindDoor) {
						if (other.carried > 0) {
							GameCanvas.enterLevel(other.carried);
						}
						return;
					}
				}
			}
			// Arrival tile effects: on 26 a block or heavy block becomes tile 25 and is removed
			// with vibration; 53 pushes the actor on; 54 ends the level for the player and removes
			// anything else; on 59 a 59 above triggers another move in the same facing.
			switch (this.tile) {
			case stepTwentySix:
				if (this.kind == kindBlock || this.kind == kindHeavyBlock) {
					GameCanvas.setTile(this.tileX, this.tileY, stepTwentyFive);
					GameCanvas.removeActor(this.index);
					GameDevice.vibrate(50, 100);
				}
				break;
			case stepFiftyThree:
				GameCanvas.pushActor(this, this.facing);
				break;
			case stepFiftyFour:
				if (this.isPlayer) {
					GameCanvas.finishLevel();
					return;
				} else {
					GameCanvas.removeActor(this.index);
				}
				break;
			case stepFiftyNine:
				if (GameCanvas.getTile(this.tileX, this.tileY - 1) == stepFiftyNine) {
					// Move again
					GameCanvas.tryMove(this, this.facing);
				}
				break;
			default:
				break;
			}
			// The player meets the enemy when it arrives on the enemy's nextTile on the same
			// layer; for an idle enemy place made nextTile equal to its own tile.
			if (this.isPlayer) {
				if (GameCanvas.hasEnemy) {
					ImageOffsets enemy = GameCanvas.enemy;
					if (this.tileX == enemy.nextTileX && this.tileY == enemy.nextTileY) {
						if (this.onBridge == enemy.flying) {
							int enemyCarried = enemy.carried;
							// -1 means the enemy carries nothing, so the player gives it the next
							// held item. Otherwise the carried item is given back.
							if (enemyCarried == -1) {
								// Hand over the next queued item
								int next = GameCanvas.popItem();
								if (next != -1) {
									// Giving away item 4 turns the lit tiles at the player's cell
									// dark; the enemy shakes holding the item while the player
									// spins for 60 ticks.
									if (next == 4) {
										GameCanvas.replaceTile(this.tileX, this.tileY, tileLit, tileDark);
										GameCanvas.replaceTilesAround(this.tileX, this.tileY, tileLitAround, tileDark);
									}
									enemy.startShake();
									enemy.carried = next;
									startShove(60);
								}
							} else {
								// Take back the carried item
								GameCanvas.pushItem(enemyCarried);
								if (enemyCarried == 4) {
									GameCanvas.replaceTile(this.tileX, this.tileY, tileDark, tileLit);
									GameCanvas.replaceTilesAround(this.tileX, this.tileY, tileDark, tileLitAround);
								}
								enemy.startVanish();
							}
						}
					}
				}
				// Landing effects for the player only, checked in order: tiles 37 to 50 start a
				// leap, 26 a fall, tile 4 a catch unless item 5 is held, otherwise keepWalking
				// retries the same direction.
				if (this.tile >= stepThirtySeven && this.tile <= stepFifty) {
					startLeap(GameCanvas.getTile(this.tileX, this.tileY + 1));
				} else if (this.tile == stepTwentySix) {
					startFall();
				} else if (this.tile == 4) {
					if (!GameCanvas.hasItem(5)) {
						startCaught();
					}
				} else if (GameCanvas.keepWalking) {
					// Attempt next cell
					GameCanvas.tryMove(this, this.facing);
				}
			}
		} else if (this.stepsLeft == stepEighth) {
			// Halfway: update tiles and triggers
			ImageOffsets here = GameCanvas.actorAt(this.tileX, this.tileY);
			// Halfway, tileX and tileY still name the tile being left, so here is the actor on the
			// old cell and next the one on the destination.
			ImageOffsets next = GameCanvas.actorAt(this.nextTileX, this.nextTileY);
			switch (this.tile) {
			// The player leaving tile 23 turns it into 24, and leaving 24 turns it into 26, the
			// tile that makes blocks vanish and players fall.
			case stepTwentyThree:
				if (this.isPlayer) {
					GameCanvas.setTile(this.tileX, this.tileY, stepTwentyFour);
				}
				break;
			case stepTwentyFour:
				if (this.isPlayer) {
					GameCanvas.setTile(this.tileX, this.tileY, stepTwentySix);
				}
				break;
			case stepFiftyOne:
			case stepFiftyTwo:
				// On leaving a 51/52 tile the actor is deselected unless a link sits there, in
				// which case it becomes visible again.
				if (here == null || here.kind != kindLink) {
					GameCanvas.deselectActor(this);
				} else {
					this.visible = true;
				}
				break;
			case stepFiftyThree:
				this.visible = true;
				break;
			}
			// Entering a 52 tile selects the actor unless a link is there; links and tiles 53 and
			// 54 hide it for the rest of the step.
			if (this.nextTile == stepFiftyTwo) {
				if (next == null || next.kind != kindLink) {
					GameCanvas.selectActor(this);
				} else {
					this.visible = false;
				}
			} else if (this.nextTile == stepFiftyFour || this.nextTile == stepFiftyThree) {
				this.visible = false;
			}
			if (this.isPlayer) {
				// With item 4, the lit patch moves with the player: tiles around the old cell go
				// dark and tiles around the new cell light up.
				if (GameCanvas.hasItem(4)) {
					GameCanvas.replaceTile(this.tileX, this.tileY, tileLit, tileDark);
					GameCanvas.replaceTilesAround(this.tileX, this.tileY, tileLitAround, tileDark);
					GameCanvas.replaceTile(this.nextTileX, this.nextTileY, tileDark, tileLit);
					GameCanvas.replaceTilesAround(this.nextTileX, this.nextTileY, tileDark, tileLitAround);
				}
				ImageOffsets[] triggers = GameCanvas.triggerActors;
				int i = GameCanvas.triggerCount;
				// Scans triggers from the last to the first and applies only the first one found
				// at the destination.
				while (--i >= 0) {
					ImageOffsets trigger = triggers[i];
					// Check for trigger
					if (trigger.tileX == this.nextTileX && trigger.tileY == this.nextTileY) {
						GameCanvas.applyTrigger(trigger);
						break;
					}
				}
			}
			// Stepping off a switch confirms it, the counterpart to the markPending done on
			// arrival.
			if (here != null && here.kind == kindSwitch) {
				here.confirmPending();
			}
		} else if (this.stepsLeft == stepTwelfth && this.nextTile == stepFiftyOne) {
			// On the first move tick, a 51 destination is rewritten to 52 on the map and in
			// nextTile, so the halfway check selects the actor; a door there is hidden with a
			// sound.
			GameCanvas.setTile(this.nextTileX, this.nextTileY, stepFiftyTwo);
			this.nextTile = stepFiftyTwo;
			ImageOffsets cell = GameCanvas.actorAt(this.nextTileX, this.nextTileY);
			if (cell != null && cell.kind == kindDoor) {
				cell.visible = false;
				GameDevice.playMelody(1, 1);
			}
		}
	}

	/**
	 * Only idle or sinking switches respond: idle becomes phaseRise and sinking becomes
	 * phaseGlide, so a second press while risen does nothing.
	 */
	public void markPending() {
		if (this.state == phaseIdle || this.state == phaseSink) {
			this.frameIndex = 1;
			GameDevice.playMelody(9, 1);
			if (this.state == phaseIdle) {
				this.state = phaseRise;
			} else if (this.state == phaseSink) {
				this.state = phaseGlide;
			}
			GameCanvas.queueInteract(this);
		}
	}

	/**
	 * Runs the switch action only from a risen state and only when pendingKind lies in 0 to 63,
	 * then returns it to phaseSink so markPending can fire again.
	 */
	public void confirmPending() {
		if ((this.state == phaseRise || this.state == phaseGlide) && this.pendingKind <= stepSixtyThree && this.pendingKind >= 0) {
			this.frameIndex = 0;
			GameDevice.playMelody(10, 1);
			this.state = phaseSink;
			GameCanvas.runActorAction(this);
		}
	}

	/**
	 * The frame index is turned into a sheet cell eight frames tall: index 27 gives srcX 48
	 * (column 3) and srcY 48 (row 3); the image is shifted so that cell lands at pixelX, pixelY.
	 */
	public void draw(Graphics graphics) {
		if (!this.visible) {
			return;
		}
		int frameIdx = this.frameIndex;
		// The facing and pause offsets apply only to states below phaseCaught, excluding the blink
		// state, because those animations use absolute frame numbers.
		if (this.state < phaseCaught && this.state != phaseStart) {
			// For example, the player facing down (2) on frame index 1 draws cell 7, or cell 19
			// while pauseTicks is above zero.
			if (this.kind > kindGhost) {
				// Kinds above kindGhost have two frames per facing. Kinds 15 and 16 have three, so
				// facing 2 adds 6.
				frameIdx += this.facing << 1;
			} else if (this.kind >= kindPlayer) {
				frameIdx += this.facing * 3;
			}
			if (this.pauseTicks > 0) {
				frameIdx += 12;
			}
		}
		int srcX = (frameIdx & (~7)) << 1;
		int srcY = (frameIdx & 7) << 4;
		int clipW = 16;
		int clipH = 16;
		int dx = this.pixelX - GameCanvas.cameraX;
		int dy = this.pixelY - GameCanvas.cameraY;
		// Actors 16 or more pixels left of or above the camera are skipped; a partial overhang
		// shrinks the clip, so dx of -5 gives a clip width of 11.
		if (dx >= -15 && dy >= -15) {
			if (dx < 0) {
				clipW += dx;
			}
			if (dy < 0) {
				clipH += dy;
			}
			graphics.setClip(this.pixelX, this.pixelY, clipW, clipH);
			graphics.drawImage(this.image, this.pixelX - srcX, this.pixelY - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
