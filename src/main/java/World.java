/*
 * Runs a grid-based ray-casting first-person view on a MIDP Graphics surface, together with the
 * player's movement and a set of scripted units, all kept in static fields. update measures the
 * time since its previous call, turns the player, moves it in sub-steps of at most 256 ms with
 * wall and unit collision, advances every active unit through updateUnit, and calls castRays when
 * the player moved or turned or any unit is active. castRays fills the per-column wall arrays, the
 * visited-tile masks and a far-to-near list of projected units; render or renderDoubled turn these
 * into pixels in frameBuffer and blit them with drawRGB. setupView must run first to size the
 * angle tables and buffers, and the map, texture and unit arrays must be filled before update.
 * Units are short arrays read by fixed index, and the unit methods and script opcodes act on
 * whichever array currentUnit points to.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class World {
	public static int globalCounter = 0;
	public int instanceValue = 0;
	public int instanceFlag = 0;

	/**
	 * 0 casts one ray per screen column for render; 1 halves the view and makes castRays
	 * interpolate columnTops for renderDoubled; setupView also halves the view for 2, while
	 * castRays fills columnHeights only for 0 and 1.
	 */
	public static int renderMode;
	public static int globalMode;
	/**
	 * Set to 2^34 by setupView; dividing it by a tangent scaled by 2^14 gives how far x moves, in
	 * 2^14 fixed point, while a ray crosses one 64-unit tile row (1<<20).
	 */
	public static long distanceScale;
	/**
	 * Fixed at 60 by setupView; since angleSteps is 360 * viewWidth / frameRate, a full turn spans
	 * six view widths and each ray column is exactly one angle step.
	 */
	public static int frameRate;

	/**
	 * Number of rays per frame: the screen width in mode 0 and half of it in modes 1 and 2, while
	 * viewStride stays the full width and is the row length of frameBuffer.
	 */
	public static int viewWidth;
	public static int viewStride;
	public static int centerX;
	public static int viewHeight;
	public static int screenHeight;
	public static int centerY;
	public static int halfViewHeight;
	public static int zoomFactor;

	/**
	 * A full turn in angle steps; the trig tables are indexed 0..angleSteps, and quarterTurn,
	 * halfTurn and threeQuarterTurn are integer fractions of it.
	 */
	public static int angleSteps;
	/**
	 * angleSteps in 2^14 fixed point; update keeps headingFixed inside [0, angleWrap) so
	 * headingIndex always indexes the tables.
	 */
	public static int angleWrap;
	public static int quarterTurn;
	public static int eighthTurn;
	public static int halfTurn;
	public static int halfTurnFixed;
	public static int threeQuarterTurn;
	public static int fullTurn;
	public static int viewColumns;
	public static int halfColumns;

	/**
	 * These three are in camera fixed point, 2^14 per world unit and 1<<20 per 64-unit tile:
	 * hitRadius looks 10 units ahead for walls, visibilityRange (10.5 tiles) is the distance past
	 * which walls are replaced by background, and wallMargin keeps the camera 5 units off a wall
	 * face.
	 */
	public static int hitRadius;
	public static int visibilityRange;
	public static int wallMargin;
	/**
	 * World units: units nearer than 20 are not drawn, units farther than scanLimit (512, eight
	 * tiles) are not listed, and lineOfSightLimit (90) is the column offset from centerX past
	 * which a unit is skipped.
	 */
	public static int minUnitDistance;
	public static int lineOfSightLimit;
	public static int twiceFrameRate;
	public static int scanLimit;

	/**
	 * tanTable holds tan scaled by 2^14 with sentinels -99999999 at quarterTurn and 99999999 at
	 * threeQuarterTurn; sinTable holds sin scaled by 2^14; invSinTable holds 2^28 / sinTable,
	 * which is 1/sin scaled by 2^14 and turns a y distance into a length along the ray.
	 */
	public static int[] tanTable;
	public static short[] sinTable;
	public static int[] invSinTable;

	/**
	 * Height numerators: nearDistance is 2^20 * zoomFactor, so a wall one tile (1<<20) away in
	 * perpendicular distance is zoomFactor pixels tall; farDistance doubles this for mode 1, where
	 * heights are measured in full screen rows.
	 */
	public static int nearDistance;
	public static int farDistance;
	/**
	 * Shifts every wall down by gridStep/64 of its own height in the renderers and enters each
	 * unit's vertical offset in setUnitScale.
	 */
	public static int gridStep;

	/**
	 * posX/posY are world units (64 per tile); cameraX/cameraY are the same position in 2^14 fixed
	 * point, and update keeps posX equal to cameraX >> 14.
	 */
	public static int posX;
	public static int posY;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Angles grow counter-clockwise on the map: index 0 points to +x, quarterTurn to -y because y
	 * grows downwards, and larger angles appear towards screen column 0.
	 */
	public static int headingIndex;
	public static int headingFixed;
	/**
	 * State of the automatic half turn started by startTurnAround: the exact target heading in
	 * 2^14, the amount turned so far, and a clock deadline after which update snaps to the target.
	 */
	public static int turnTargetFixed;
	public static int turnProgress;
	public static long turnDeadline;
	public static int turnSpeedValue;
	/**
	 * turnSpeedValue << 14; update adds turnSpeed * elapsed >> 10, so the heading moves
	 * turnSpeedValue angle steps per 1024 ms.
	 */
	public static int turnSpeed;
	/**
	 * Forward speed: updateVelocity scales the heading vector by zoom, so the player covers zoom
	 * world units per 1024 ms along the heading.
	 */
	public static int zoom;
	/**
	 * Heading cosine and sine (2^14) times zoom; update negates the y part because y grows
	 * downwards while sin is positive towards -y.
	 */
	public static int stepX;
	public static int stepY;
	public static int baseSpeed = 60;
	public static int velocityX;
	public static int velocityY;
	/**
	 * Read by update each call: turningLeft is checked before turningRight, which is checked
	 * before the automatic turn; for movement strafing overrides backward and backward overrides
	 * forward.
	 */
	public static boolean movingForward;
	public static boolean movingBackward;
	public static boolean turningLeft;
	public static boolean turningRight;
	public static boolean turning;
	public static boolean strafing;

	public static short[][] spriteInfo; // [0]=id obrazku [1]=sirka textury [2]=vyska textury [3]=zacatek textury na X [4]=adresa textury
	/**
	 * Per texture: [0] selects the GameView byte, row and palette tables, [1] the palette within
	 * them, and [2] == 1 draws sprites mirrored horizontally.
	 */
	public static byte[][] spriteRefs;
	/**
	 * Per texture colour that marks see-through texels: walls show background there and sprites
	 * leave those pixels unwritten.
	 */
	public static int[] spriteColorKey;
	public static int auxIndex;

	/**
	 * Tile counts are used for grid lookups; mapCols and mapRows are the world-unit bounds that
	 * setTargetPosition and updateUnit clamp unit positions to.
	 */
	public static int mapWidthTiles;
	public static int mapCols;
	public static int mapHeightTiles;
	public static int mapRows;

	/**
	 * Indexed [row][column]; 0 is empty space, any other value is a wall and selects a row of four
	 * face textures in spriteSheet.
	 */
	public static byte[][] wallGrid;
	public static int[] paletteTable;
	/**
	 * AND mask applied to every colour written to frameBuffer; setTransparentColor sets -1 to
	 * leave colours unchanged.
	 */
	public static int transparentColor;

	/**
	 * Per-ray results of castRays, sized viewWidth + 1: heights, texture ids, texture x offsets,
	 * perpendicular distance in 2^14 units, and a face id packing tile x << 7 | tile y with 0x8000
	 * for vertical faces; columnTops holds mode 1's interpolated heights per screen column.
	 */
	public static short[] columnHeights;
	public static short[] columnTops;
	public static short[] columnTextures;
	public static byte[] columnOffsets;
	public static int[] columnDistances;
	public static short[] columnFlags;
	public static int columnCount;
	public static int[] frameBuffer;
	/**
	 * Stored column by column: row y of the current background column is backgroundPixels[bgRow +
	 * y], and the renderers advance bgRow by backgroundOffset per ray, wrapping to 0.
	 */
	public static int[] backgroundPixels;
	public static int lastFrameIndex;
	/**
	 * bufferStride equals viewStride after setupView; bufferStride2 skips two rows for the 2x2
	 * blocks in renderDoubled.
	 */
	public static int bufferStride;
	public static int bufferStride2;
	public static int auxCount;
	public static int backgroundOffset; // per-column step through backgroundPixels
	/**
	 * Set by init; together with frameReady it gates both render methods.
	 */
	public static boolean ready2 = false;

	// unit stuff
	public static short[][] spriteSheet;
	public static int spriteCount;
	public static TileMap[] unitTypes;
	/**
	 * The unit array that placeUnit, initUnit, updateUnit, the script opcodes and the property
	 * accessors operate on; callers point it at a slot before calling them.
	 */
	public static short[] currentUnit;
	/**
	 * One short array per slot: [0] == -1 marks a free slot, [1] is the slot index, [2] holds bit
	 * 1 active, bit 2 activate and bit 4 deactivate on the next updateUnit, [7],[8] the position,
	 * [12] the perpendicular depth and [13] the distance to the player.
	 */
	public static short[][] unitStates;
	/**
	 * Per slot: [0] vertical offset numerator, [1],[2] sprite width and height numerators, [3],[4]
	 * velocity, [5],[6] position in 2^14 fixed point for smooth movement.
	 */
	public static int[][] unitVectors;
	/**
	 * Per slot: [0] depth in 2^14 for occlusion tests against columnDistances, [1] time of the
	 * last updateUnit, [2] animation counter or deadline.
	 */
	public static long[][] unitTimers;
	/**
	 * References into unitStates for this frame's listed units, sorted far to near by depth so
	 * nearer sprites are drawn later; only the first visibleCount entries are valid.
	 */
	public static short[][] visibleUnits;
	public static TileMap[] unitTypeByIndex;
	public static short[] unitSpriteIds;
	public static int[][] unitScripts;
	/**
	 * One long per map row with bit x set when a ray crossed tile x this frame, so one bit per
	 * tile column.
	 */
	public static long[] rowVisitMask;
	/**
	 * One past the highest slot findFreeUnitSlot has handed out; every unit loop stops there.
	 */
	public static int unitStateCount;
	public static int visibleCount;
	public static long frameTimeMs = 0L;
	public static int frameNumber = 0;
	/**
	 * Half-width in screen columns around centerX within which a listed unit can become
	 * targetUnit.
	 */
	public static int nearbyRange = 10;
	/**
	 * The nearest targetable unit under the screen centre after the last castRays, or null.
	 */
	public static short[] targetUnit;
	public static int targetRange;
	public static Random random;
	/**
	 * Milliseconds since GameView.startTime at the previous update; the difference drives all
	 * player motion.
	 */
	public static long lastUpdateTime;
	/**
	 * Set by castRays once the column arrays and unit list are complete.
	 */
	public static boolean frameReady;
	public static boolean frameDrawn = false;

	/**
	 * Arms rendering and clears the input flags; resetting lastUpdateTime keeps the first update
	 * from treating all time since start as one frame, and frameReady stays false until the next
	 * castRays.
	 */
	public static void init() {
		ready2 = true;
		frameReady = false;
		lastUpdateTime = System.currentTimeMillis() - GameView.startTime;
		World.movingForward = false;
		World.movingBackward = false;
		World.strafing = false;
		World.turningLeft = false;
		World.turningRight = false;
		World.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Returns the first slot with [0] == -1 and raises unitStateCount so loops reach it; -1 when
	 * every slot is taken. Freeing a slot below the count leaves the count unchanged.
	 */
	public static int findFreeUnitSlot() {
		for (int slot = 0; slot < unitStates.length; slot++) {
			if (unitStates[slot][0] == -1) {
				if (slot >= unitStateCount) {
					unitStateCount = slot + 1;
				}
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Applies the time since the previous call to turning, player movement and every active unit,
	 * then recasts; always returns true. Turning is applied once for the whole interval, movement
	 * per sub-step.
	 */
	public static boolean update() {
		long nowMs = System.currentTimeMillis() - GameView.startTime;
		int elapsed = (int) (nowMs - lastUpdateTime);
		lastUpdateTime = nowMs;
		int turnFlag = 0;
		int moveFlag = 0;
		int collideFlag = 0;

		if (turningLeft) {
			// Example: turnSpeedValue 360 over 512 ms adds (360 << 14) * 512 >> 10 to
			// headingFixed, which is 180 angle steps.
			World.headingFixed = World.headingFixed + (World.turnSpeed * elapsed >> 10);
			turnFlag = 1;
		} else if (turningRight) {
			World.headingFixed = World.headingFixed - (World.turnSpeed * elapsed >> 10);
			turnFlag = 1;
		} else if (turning) {
			World.headingFixed = World.headingFixed - (World.turnSpeed * elapsed >> 10);
			turnProgress += turnSpeed * elapsed >> 10;
			if (turnProgress >= halfTurnFixed || nowMs > turnDeadline) {
				World.headingFixed = turnTargetFixed;
				turning = false;
				setTurnSpeed(0);
			}
			turnFlag = 1;
		}

		// split long frames into steps of at most 256 ms
		int stepMs;
		// Example: elapsed 600 gives 600 >> 8 = 2, raised to 3 because 512 < 600, so three steps
		// of 200 ms; a frame under 256 ms is one step.
		int stepCount;
		if (elapsed < 256) {
			stepMs = elapsed;
			stepCount = 1;
		} else {
			stepCount = elapsed >> 8;
			if (stepCount * 256 < elapsed) {
				stepCount++;
			}

			if (stepCount == 0) {
				stepCount = 1;
			}

			stepMs = elapsed / stepCount;
		}

		// stepScale is stepMs * 16; times a 2^14 direction scaled by zoom and shifted down 14
		// bits, it gives camera units, zoom * stepMs / 1024 world units along the heading.
		long stepScale = stepMs << 14 >> 10;

		for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
			long moveYFixed = 0L;
			long moveXFixed = 0L;
			if (World.movingForward) {
				// When several movement flags are set, the later assignment wins, so strafing
				// overrides backward and backward overrides forward.
				moveXFixed = World.stepX * stepScale;
				moveYFixed = -World.stepY * stepScale;
				moveFlag = 1;
			}

			if (World.movingBackward) {
				moveXFixed = -World.stepX * stepScale;
				moveYFixed = World.stepY * stepScale;
				moveFlag = 1;
			}

			if (World.strafing) {
				moveXFixed = World.velocityX * stepScale;
				moveYFixed = World.velocityY * stepScale;
				moveFlag = 1;
			}

			// With no movement flag set, no later step can move either, so the remaining steps are
			// skipped.
			if (moveFlag == 0) {
				break;
			}

			int moveX = (int) (moveXFixed >> 14);
			int moveY = (int) (moveYFixed >> 14);
			int candPosX = World.posX;
			int candCamX = World.cameraX;
			int candPosY = World.posY;
			int candCamY = World.cameraY;
			if (moveX != 0) {
				candCamX = World.cameraX + moveX;
				// Looks hitRadius ahead of the candidate in the direction of motion; only a move
				// into a different tile is checked, against the tile row of the current position,
				// clamped into the map.
				int tileX = candCamX + (moveX > 0 ? World.hitRadius : -World.hitRadius) >> 20;
				if (tileX != World.cameraX >> 20) {
					int tileY = World.cameraY >> 20;
					if (tileX < 0) {
						tileX = 0;
					}

					if (tileX >= World.mapWidthTiles) {
						tileX = World.mapWidthTiles - 1;
					}

					if (tileY < 0) {
						tileY = 0;
					}

					if (tileY >= World.mapHeightTiles) {
						tileY = World.mapHeightTiles - 1;
					}

					// A wall snaps the candidate back from the face: moving right into tile 3
					// gives (3 << 20) - 81920 - 16384, six world units left of the tile edge;
					// moving left puts it wallMargin past the tile's far edge.
					if (World.wallGrid[tileY][tileX] != 0) {
						if (moveX > 0) {
							candCamX = (tileX << 20) - World.wallMargin - 16384;
						} else {
							candCamX = (tileX + 1 << 20) + World.wallMargin;
						}
					}
				}

				candPosX = candCamX >> 14;
			}

			if (moveY != 0) {
				candCamY = World.cameraY + moveY;
				int tileY = candCamY + (moveY > 0 ? World.hitRadius : -World.hitRadius) >> 20;
				// X is resolved first, but the y check uses the tile column of the current camera
				// position, not the moved one.
				if (tileY != World.cameraY >> 20) {
					int tileX = World.cameraX >> 20;
					if (tileY < 0) {
						tileY = 0;
					}

					if (tileY >= World.mapHeightTiles) {
						tileY = World.mapHeightTiles - 1;
					}

					if (tileX < 0) {
						tileX = 0;
					}

					if (tileX >= World.mapWidthTiles) {
						tileX = World.mapWidthTiles - 1;
					}

					if (World.wallGrid[tileY][tileX] != 0) {
						if (moveY > 0) {
							candCamY = (tileY << 20) - World.wallMargin - 16384;
						} else {
							candCamY = (tileY + 1 << 20) + World.wallMargin;
						}
					}
				}

				candPosY = candCamY >> 14;
			}

			// A move is rejected when a solid active unit already within minUnitDistance + 40
			// would be at or inside its last measured distance from the candidate, so near such a
			// unit only moves that increase the distance pass; a rejected step leaves the position
			// and later steps try again.
			int unitIndex = 0;
			while (true) {
				if (unitIndex >= unitStateCount) {
					if (moveFlag != 0) {
						World.posX = candPosX;
						World.cameraX = candCamX;
						World.posY = candPosY;
						World.cameraY = candCamY;
					}
					break;
				}

				if (unitStates[unitIndex][0] != -1 && (unitStates[unitIndex][2] & 1) != 0 && unitTypeByIndex[unitIndex].solid && unitStates[unitIndex][13] < World.minUnitDistance + 40) {
					int distance = distance(unitStates[unitIndex][7] - candPosX, unitStates[unitIndex][8] - candPosY);
					if (distance <= unitStates[unitIndex][13]) {
						moveFlag = 0;
						break;
					}
				}

				unitIndex++;
			}
		}

		// Brings headingFixed back into [0, angleWrap) before deriving headingIndex and the
		// movement vector used by the next update.
		if (turnFlag != 0) {
			if (World.headingFixed < 0) {
				World.headingFixed = World.angleWrap + World.headingFixed;
			} else if (World.headingFixed >= World.angleWrap) {
				World.headingFixed = Math.abs(World.headingFixed % World.angleWrap);
			}

			World.headingIndex = World.headingFixed >> 14;
			updateVelocity();
		}

		// Each active unit runs with currentUnit pointing at its array; updateUnit always returns
		// true, so any active unit forces a recast every update.
		for (int unitIdx = 0; unitIdx < World.unitStateCount; unitIdx++) {
			if (World.unitStates[unitIdx][0] != -1 && (World.unitStates[unitIdx][2] & 1) != 0) {
				World.currentUnit = World.unitStates[unitIdx];
				if (updateUnit()) {
					collideFlag = 1;
				}
			}
		}

		if (moveFlag != 0 || turnFlag != 0 || collideFlag != 0) {
			castRays();
		}

		return true;
	}

	/**
	 * Casts one ray per view column from the player and keeps the nearer of two walks, one over
	 * horizontal grid lines and one over vertical ones, recording texture, offset, distance and
	 * height per column; then projects units, sorts them and picks targetUnit.
	 */
	public static void castRays() {
		// Start boundaries in 2^14: the Hi values are the first unit of the next tile right or
		// below, the Lo values the last unit of the tile left or above, so each walk's first
		// crossing leaves the player's tile.
		int cellHiX = (World.posX >> 6) + 1;
		int cellHiXFixed = cellHiX << 20;
		int cellLoX = (World.posX >> 6) - 1;
		int cellLoXFixed = (cellLoX + 1 << 6) - 1 << 14;
		int cellLoY = (World.posY >> 6) - 1;
		int cellLoYFixed = (cellLoY + 1 << 6) - 1 << 14;
		int cellHiY = (World.posY >> 6) + 1;
		int cellHiYFixed = cellHiY << 20;

		// reset column cache for this frame
		World.frameNumber++;
		// Everything below rewrites the column arrays from index 0; renderers rely on columnCount
		// reaching viewWidth.
		World.columnCount = 0;
		World.frameTimeMs = System.currentTimeMillis();

		for (int rowIndex = 0; rowIndex < World.mapHeightTiles; rowIndex++) {
			World.rowVisitMask[rowIndex] = 0L;
		}

		// The player's own tile always counts as visited, so units standing in it pass the
		// visibility test.
		World.rowVisitMask[World.posY >> 6] |= 1L << (World.posX >> 6);
		// Holds the start time here; at the end it is replaced by the time castRays took, and
		// frameTimeMs likewise.
		GameView.lastEventTime = System.currentTimeMillis();
		long originXFixed = World.posX << 14;
		long originYFixed = World.posY << 14;

		// rayIndex runs from halfColumns - 1 down to -halfColumns, so column 0 gets the largest
		// angle; with viewWidth 240 the rays span heading + 119 down to heading - 120, each
		// wrapped into [0, angleSteps).
		for (int rayIndex = World.halfColumns - 1; rayIndex >= -World.halfColumns; rayIndex--) {
			int angle = World.headingIndex + rayIndex;
			if (angle < 0) {
				angle = World.angleSteps + angle;
			} else if (angle >= World.angleSteps) {
				angle %= World.angleSteps;
			}

			// signX is set when the ray points towards smaller y (first half turn), signY when it
			// points towards larger x; they choose the stepping direction and the face texture.
			int signX = angle < World.halfTurn ? 1 : 0;
			int signY = angle >= World.quarterTurn && angle < World.threeQuarterTurn ? 0 : 1;
			short sinVal = World.sinTable[angle];
			long tanVal = World.invSinTable[angle];
			int tanRaw = World.tanTable[angle];
			// rayIndex plus a quarter turn, so sinVal2 is the cosine of the ray's offset from the
			// heading, used to turn length along the ray into perpendicular distance.
			int angle2 = (rayIndex < 0 ? World.angleSteps + rayIndex : rayIndex) + World.quarterTurn;
			if (angle2 >= World.angleSteps) {
				angle2 -= World.angleSteps;
			}

			short sinVal2 = World.sinTable[angle2];
			int stepRowY;
			long stepRowYBase;
			long stepRowStep;
			int stepRowDir;
			if (signX != 0) {
				stepRowY = cellLoY;
				stepRowYBase = cellLoYFixed;
				stepRowStep = -1048576L;
				stepRowDir = -1;
			} else {
				stepRowY = cellHiY;
				stepRowYBase = cellHiYFixed;
				stepRowStep = 1048576L;
				stepRowDir = 1;
			}

			long hitX;
			// tanRaw 0 is a horizontal ray that never meets a horizontal grid line, so hitX is
			// pushed far outside the map; the ±99999999 sentinel is a vertical ray whose x stays
			// at the origin.
			if (tanRaw == 0) {
				hitX = signY != 0 ? 99999999L : -99999999L;
			} else if (Math.abs(tanRaw) == 99999999) {
				hitX = originXFixed;
			} else {
				// Going from the origin's y to the boundary's y shifts x by dy / tan; the extra <<
				// 14 keeps the quotient in 2^14 fixed point.
				hitX = originXFixed + (originYFixed - stepRowYBase << 14) / tanRaw;
			}

			long rayStepX;
			if (tanRaw == 0) {
				rayStepX = 0L;
			} else {
				// One tile row moves x by 64 / tan world units, 2^34 / tanRaw in fixed point; the
				// sign follows the ray's x direction.
				rayStepX = Math.abs(World.distanceScale / tanRaw);
			}

			if (signY == 0) {
				rayStepX = -rayStepX;
			}

			int cellX = (int) (hitX >> 14) >> 6;
			int stepColX;
			long stepColXBase;
			long stepColStep;
			int stepColDir;
			if (signY != 0) {
				stepColX = cellHiX;
				stepColXBase = cellHiXFixed;
				stepColStep = 1048576L;
				stepColDir = 1;
			} else {
				stepColX = cellLoX;
				stepColXBase = cellLoXFixed;
				stepColStep = -1048576L;
				stepColDir = -1;
			}

			long hitY;
			if (tanRaw == 0) {
				hitY = originYFixed;
			} else if (Math.abs(tanRaw) == 99999999) {
				hitY = signX != 0 ? -99999999L : 99999999L;
			} else {
				// The x distance to the first vertical boundary times tan gives the y shift;
				// tanRaw carries a 2^14 scale, hence the >> 14.
				hitY = originYFixed + ((originXFixed - stepColXBase) * tanRaw >> 14);
			}

			long rayStepY;
			if (tanRaw == 99999999) {
				rayStepY = 99999999L;
			} else {
				// One tile column moves y by 64 * tan world units, which is 64 * tanRaw in fixed
				// point; it is negated for rays towards larger x because a positive tangent then
				// means y decreases.
				rayStepY = 64 * tanRaw;
			}

			if (signY != 0) {
				rayStepY = -rayStepY;
			}

			int cellY = (int) (hitY >> 14) >> 6;
			// Walks tile rows until a crossing lands on a wall or leaves the map, marking each
			// empty tile passed; afterwards stepRowY, cellX and stepRowYBase describe the crossing
			// that stopped it.
			for (; cellX > -1 && cellX < World.mapWidthTiles && stepRowY > -1 && stepRowY < World.mapHeightTiles && World.wallGrid[stepRowY][cellX] == 0; stepRowY += stepRowDir) {
				World.rowVisitMask[stepRowY] |= 1L << cellX;
				hitX += rayStepX;
				cellX = (int) (hitX >> 20);
				stepRowYBase += stepRowStep;
			}

			// Same walk over tile columns; afterwards stepColX, cellY and stepColXBase describe
			// the stopping crossing.
			for (; stepColX > -1 && stepColX < World.mapWidthTiles && cellY > -1 && cellY < World.mapHeightTiles && World.wallGrid[cellY][stepColX] == 0; stepColX += stepColDir) {
				World.rowVisitMask[cellY] |= 1L << stepColX;
				hitY += rayStepY;
				cellY = (int) (hitY >> 20);
				stepColXBase += stepColStep;
			}

			long distRow;
			// Length along the ray is dy / sin, with invSinTable supplying 1/sin in 2^14; a
			// horizontal ray has sin 0 and uses the x difference instead, and a walk that left the
			// map counts as 99999999, far beyond any wall.
			if (cellX >= 0 && cellX <= World.mapWidthTiles) {
				if (sinVal == 0) {
					distRow = Math.abs(originXFixed - hitX);
				} else {
					distRow = Math.abs((originYFixed - stepRowYBase) * tanVal) >> 14;
				}
			} else {
				distRow = 99999999L;
			}

			long distCol;
			if (stepColX >= 0 && stepColX <= World.mapWidthTiles) {
				if (sinVal == 0) {
					distCol = Math.abs(originXFixed - stepColXBase);
				} else {
					distCol = Math.abs((originYFixed - hitY) * tanVal) >> 14;
				}
			} else {
				distCol = 99999999L;
			}

			long chosenDist;
			// The nearer crossing wins. Texture x is the hit's place inside its 64-unit tile
			// scaled to the texture width: 40 units into a 32-wide texture gives 40 * 32 >> 6 =
			// 20.
			if (distRow < distCol) {
				int hitCellX = cellX;
				int hitCellY = stepRowY;
				// Face texture slot in spriteSheet: 2 or 0 for row faces depending on the ray's y
				// direction, 3 or 1 for column faces depending on its x direction.
				int texSide = signX != 0 ? 2 : 0;
				World.columnTextures[World.columnCount] = World.spriteSheet[World.wallGrid[hitCellY][hitCellX]][texSide];
				World.columnOffsets[World.columnCount] = (byte) (int) (hitX - (int) (hitX >> 20 << 20) >> 14);
				World.columnOffsets[World.columnCount] = (byte) (World.columnOffsets[World.columnCount] * World.spriteInfo[World.columnTextures[World.columnCount]][1] >> 6);
				chosenDist = distRow;
				// Face id for grouping rays that hit the same face: tile y in the low seven bits,
				// tile x above them, and 0x8000 marks a column face.
				World.columnFlags[World.columnCount] = (short) (hitCellX << 7 | hitCellY);
				// Faces seen from this side are read mirrored as width - offset - 1, so offset 20
				// of width 32 becomes 11 and textures keep one orientation.
				if (signX == 0) {
					World.columnOffsets[World.columnCount] = (byte) (World.spriteInfo[World.columnTextures[World.columnCount]][1] - World.columnOffsets[World.columnCount] - 1);
				}
			} else {
				int hitCellX = stepColX;
				int hitCellY = cellY;
				int texSide = signY != 0 ? 3 : 1;
				World.columnTextures[World.columnCount] = World.spriteSheet[World.wallGrid[hitCellY][hitCellX]][texSide];
				World.columnOffsets[World.columnCount] = (byte) (int) (hitY - (int) (hitY >> 20 << 20) >> 14);
				World.columnOffsets[World.columnCount] = (byte) (World.columnOffsets[World.columnCount] * World.spriteInfo[World.columnTextures[World.columnCount]][1] >> 6);
				chosenDist = distCol;
				World.columnFlags[World.columnCount] = (short) (hitCellX << 7 | hitCellY | 0x8000);
				if (signY == 0) {
					World.columnOffsets[World.columnCount] = (byte) (World.spriteInfo[World.columnTextures[World.columnCount]][1] - World.columnOffsets[World.columnCount] - 1);
				}
			}

			// remove fisheye distortion
			long perpDist = chosenDist * sinVal2 >> 14;
			// Forced to at least 1 so the height divisions below never divide by zero.
			if (perpDist == 0L) {
				perpDist = 1L;
			}

			World.columnDistances[World.columnCount] = (int) perpDist;
			// Height is numerator over perpendicular distance: with zoomFactor 207, a wall one
			// tile (1 << 20) away is 207 pixels tall in mode 0 and 414 in mode 1.
			switch (World.renderMode) {
			case 0:
				World.columnHeights[World.columnCount] = (short) (int) (World.nearDistance / perpDist);
				break;
			case 1:
				World.columnHeights[World.columnCount] = (short) (int) (World.farDistance / perpDist);
				break;
			default:
				break;
			}

			World.columnCount++;
		}

		// interpolate column heights for the doubled renderer
		if (World.renderMode == 1) {
			// Rays with equal columnFlags hit the same face; each run's end heights are
			// interpolated in 2^14 over two screen columns per ray. A run from ray 3 (height 40)
			// to ray 5 (height 46) fills columns 6..11 with 40, 41, 42, 43, 44, 45 after
			// truncation.
			int runStart = 0;
			for (int colIndex = 1; colIndex < World.viewWidth; colIndex++) {
				if (World.columnFlags[runStart] != World.columnFlags[colIndex] || colIndex == World.viewWidth - 1) {
					int runEnd = colIndex - 1;
					if (colIndex == World.viewWidth - 1) {
						runEnd = colIndex;
					}

					int runLeft = runStart << 1;
					int runRight = (runEnd << 1) + 1;
					int startH = World.columnHeights[runStart] << 14;
					int endH = World.columnHeights[runEnd] << 14;
					int slope = runRight == runLeft ? 0 : (endH - startH) / (runRight - runLeft);
					int curH = startH;
					for (int px = runLeft; px <= runRight; px++) {
						World.columnTops[px] = (short) (curH >> 14);
						curH += slope;
					}

					runStart = colIndex;
				}
			}
		}

		// project visible units into this frame
		World.visibleCount = 0;
		// For each active, shown unit: bearing and depth are stored, and it is listed only if it
		// has a sprite, passes the visited-tile test when its type asks for it, is not nearer than
		// minUnitDistance and lies within lineOfSightLimit columns of the centre.
		for (int unitIndex = 0; unitIndex < World.unitStateCount; unitIndex++) {
			short[] unit = World.unitStates[unitIndex];
			// [22] is cleared for every slot and set only for units projected this frame;
			// updateUnit reads it to choose facing frames.
			World.unitStates[unitIndex][22] = 0;
			if (unit[0] != -1 && unit[21] != 0 && (World.unitStates[unitIndex][2] & 1) != 0) {
				long dxU = unit[7] - World.posX;
				long dyU = unit[8] - World.posY;
				int quadrant;
				// Bearing from player to unit in the heading convention, with y growing downwards:
				// dx 64, dy -64 gives ratio -16384, a second-quarter index of three eighths of a
				// turn, and halfTurn minus that is eighthTurn, up and to the right.
				if (dxU == 0L) {
					if (dyU > 0L) {
						quadrant = World.threeQuarterTurn;
					} else {
						quadrant = World.quarterTurn;
					}
				} else {
					int ratio = (int) ((dyU << 14) / dxU);
					if (dyU == 0L && dxU >= 0L) {
						quadrant = 0;
					} else if (dyU == 0L && dxU < 0L) {
						quadrant = World.halfTurn;
					} else if (dyU < 0L) {
						quadrant = World.halfTurn - World.findAngleIndex(ratio);
					} else {
						quadrant = World.angleSteps - World.findAngleIndex(ratio);
					}
				}

				unit[11] = (short) quadrant;
				// Normalised to [-halfTurn, halfTurn); since one angle step is one column, it is
				// the sprite's centre column offset from centerX.
				int relAngle = World.headingIndex - quadrant;
				if (relAngle >= World.halfTurn) {
					relAngle -= World.angleSteps;
				} else if (relAngle < -World.halfTurn) {
					relAngle = World.angleSteps + relAngle;
				}

				int angleIdx = (relAngle < 0 ? World.angleSteps + relAngle : relAngle) + World.quarterTurn;
				if (angleIdx >= World.angleSteps) {
					angleIdx -= World.angleSteps;
				}

				short sinRel = World.sinTable[angleIdx];
				// [13] keeps the straight distance and [12] its projection onto the view
				// direction, so sprites scale like walls.
				unit[12] = unit[13] = (short) World.distance(dxU, dyU);
				unit[12] = (short) (Math.abs(unit[12] * sinRel) >> 14);
				if (World.unitSpriteIds[unitIndex] != -1 && (!World.unitTypeByIndex[unitIndex].visible || (World.rowVisitMask[unit[8] >> 6] & 1L << (unit[7] >> 6)) != 0L)
						&& Math.abs(unit[13]) >= World.minUnitDistance && relAngle < World.lineOfSightLimit && relAngle > -World.lineOfSightLimit) {
					// unitVectors[1] is width * zoomFactor << 14, so dividing by depth and
					// shifting gives pixels: width 32, zoomFactor 207, depth 64 gives 103 columns.
					int spriteWidth = World.unitVectors[unitIndex][1] / unit[12] >> 14;
					int halfWidth = spriteWidth >> 1;
					if (spriteWidth != 0) {
						int spriteHeight = World.unitVectors[unitIndex][2] / unit[12] >> 14;
						if (spriteHeight != 0) {
							unit[17] = (short) (World.centerX + relAngle - halfWidth);
							unit[18] = (short) (World.centerX + relAngle + halfWidth);
							World.unitTimers[unitIndex][0] = unit[12] << 14;
							// Top row is the horizon minus the sprite height plus the unit's
							// vertical offset over depth; with offset 0 the sprite's bottom sits
							// on halfViewHeight.
							unit[19] = (short) (World.halfViewHeight - spriteHeight + (World.unitVectors[unitIndex][0] / unit[12] >> 14));
							unit[20] = (short) (unit[19] + spriteHeight);
							unit[22] = 1;
							if (unit[13] <= World.scanLimit && unit[17] < World.viewWidth && unit[18] >= 0) {
								// keep visibleUnits sorted from far to near
								int insert = 1;
								// Inserts before the first entry with a smaller depth, shifting
								// later entries up one place; equal depths keep arrival order.
								// visibleUnits must hold at least one more entry than
								// visibleCount.
								for (int visIndex = 0; visIndex < World.visibleCount; visIndex++) {
									if (World.visibleUnits[visIndex][12] < unit[12]) {
										for (int shift = World.visibleCount - 1; shift >= visIndex; shift--) {
											World.visibleUnits[shift + 1] = World.visibleUnits[shift];
										}

										insert = 0;
										World.visibleUnits[visIndex] = unit;
										break;
									}

									if (insert == 0) {
										break;
									}
								}

								if (insert != 0) {
									World.visibleUnits[World.visibleCount] = unit;
								}

								World.visibleCount++;
							}
						}
					}
				}
			}
		}

		// Picks the nearest listed targetable unit whose span overlaps centerX ± nearbyRange
		// within targetRange, ties going to later entries, and only when the wall in the centre
		// column is not nearer than the unit.
		World.targetUnit = null;
		int leftBound = World.centerX - World.nearbyRange;
		int rightBound = World.centerX + World.nearbyRange;
		for (int visIndex = 0; visIndex < World.visibleCount; visIndex++) {
			short[] cand = World.visibleUnits[visIndex];
			if (World.unitTypeByIndex[cand[1]].targetable && cand[18] >= leftBound && cand[17] <= rightBound
					&& cand[12] <= World.targetRange && (World.targetUnit == null || World.targetUnit[12] >= cand[12])
					&& World.columnDistances[World.centerX] >> 14 >= cand[12]) {
				World.targetUnit = cand;
			}
		}

		GameView.lastEventTime = System.currentTimeMillis() - GameView.lastEventTime;
		World.frameTimeMs = System.currentTimeMillis() - World.frameTimeMs;
		World.frameReady = true;
	}

	// renders at half resolution, each ray covering two screen columns
	public static void renderDoubled(Graphics graphics, int screenX, int screenY) {
		int column = 0;
		int pixel = 0;
		int opaque = 1;
		if (ready2 && frameReady) {
			int bgRow = 0;
			int bgRowNext = backgroundOffset;
			int ray = 0;
			while (ray < viewWidth) {
				// Walls are shifted down by gridStep/64 of their height; a ray past
				// visibilityRange gets height 0 and shows only background.
				int yOffset = gridStep * columnTops[column] >> 6;
				short heightA = columnTops[column];
				if (columnDistances[ray] > visibilityRange) {
					heightA = 0;
				}

				int topA = centerY - (heightA >> 1) + yOffset;
				int bottomA = topA + heightA;
				int skipA = 0;
				// skipA counts texture rows cut off above the screen so texturing starts partway
				// down the texture.
				if (topA < 0) {
					skipA = -topA;
					topA = 0;
				}

				if (bottomA > screenHeight) {
					bottomA = screenHeight;
				}

				short texture = columnTextures[ray];
				// Texture lookup: ss gives each texture row's start in bs, bs holds 8-bit palette
				// indices (masked with 0xff), is is the palette, and texColumn adds the texture's
				// x start within the shared image.
				byte[] bs = GameView.textureBytes[spriteRefs[texture][0]];
				int[] is = GameView.texturePalettes[spriteRefs[texture][0]][spriteRefs[texture][1]];
				short[] ss = GameView.textureShorts[spriteRefs[texture][0]];
				int textureX = columnOffsets[ray];
				if (textureX >= spriteInfo[texture][1]) {
					textureX = spriteInfo[texture][1] - 1;
				}

				int texColumn = textureX + spriteInfo[texture][3];
				int colorKey = spriteColorKey[texture];
				short heightB = columnTops[column + 1];
				if (columnDistances[ray] > visibilityRange) {
					heightB = 0;
				}

				int topB = centerY - (heightB >> 1) + yOffset;
				int bottomB = topB + heightB;
				int skipB = 0;
				if (topB < 0) {
					skipB = -topB;
					topB = 0;
				}

				if (bottomB > screenHeight) {
					bottomB = screenHeight;
				}

				// The two columns of a pair can differ in height; the outer bounds cover both, the
				// inner bounds only rows where both are wall, and the rows between are wall in one
				// column only.
				int wallTop = topA < topB ? topA : topB;
				int wallTopInner = topA > topB ? topA : topB;
				int wallBottomInner = bottomA < bottomB ? bottomA : bottomB;
				int wallBottom = bottomA > bottomB ? bottomA : bottomB;
				int row = 0;
				int index = column;
				if (wallTopInner < 0) {
					row = wallTopInner;
				}

				// background above and below the wall
				while (true) {
					// Background is written for every row outside the shared inner span, jumping
					// from wallTopInner to wallBottomInner; the one-column wall rows then
					// overwrite their own half.
					if (row == wallTopInner) {
						row = wallBottomInner > wallTopInner ? wallBottomInner : wallTopInner;
						if (row >= screenHeight) {
							break;
						}

						index = bufferStride * row + column;
					}

					if (row >= screenHeight) {
						break;
					}

					frameBuffer[index] = backgroundPixels[bgRow + row] & transparentColor;
					frameBuffer[index + 1] = backgroundPixels[bgRowNext + row] & transparentColor;
					row++;
					index += bufferStride;
				}

				// The texture step follows the taller column so both halves sample the same
				// texture rows.
				if (heightA != 0 && heightB != 0) {
					int texStep;
					int texY;
					if (heightA > heightB) {
						texStep = (spriteInfo[texture][2] << 14) / heightA;
						texY = texStep * skipA;
					} else {
						texStep = (spriteInfo[texture][2] << 14) / heightB;
						texY = texStep * skipB;
					}

					int texStep2 = texStep << 1;
					int frameIndex = bufferStride * wallTop + column;
					// Rows above the inner span: each column is written only from its own top
					// down.
					for (int y = wallTop; y < wallTopInner; y++) {
						int color = is[bs[ss[spriteInfo[texture][4] + texY >> 14] + texColumn] & 0xff];
						if (color == colorKey) {
							color = backgroundPixels[bgRow + y];
						}

						pixel = color & transparentColor;
						if (y >= topA) {
							frameBuffer[frameIndex] = pixel;
						}

						if (y >= topB) {
							frameBuffer[frameIndex + 1] = pixel;
						}

						texY += texStep;
						frameIndex += viewStride;
					}

					int frameIndexNext = frameIndex + bufferStride;
					int y;
					// Inner rows are drawn two at a time as 2x2 blocks from one sample, stopping
					// six rows short so the per-row loop below finishes with each column's own
					// bottom.
					for (y = wallTopInner; y < wallBottomInner - 6; y += 2) {
						int color = is[bs[ss[spriteInfo[texture][4] + texY >> 14] + texColumn] & 0xff];
						if (color == colorKey) {
							color = backgroundPixels[bgRow + y];
						}

						pixel = color & transparentColor;
						frameBuffer[frameIndex] = pixel;
						frameBuffer[frameIndex + 1] = pixel;
						frameBuffer[frameIndexNext] = pixel;
						frameBuffer[frameIndexNext + 1] = pixel;
						texY += texStep2;
						frameIndex += bufferStride2;
						frameIndexNext += bufferStride2;
					}

					for (; y < wallBottom; y++) {
						int color = is[bs[ss[spriteInfo[texture][4] + texY >> 14] + texColumn] & 0xff];
						if (color == colorKey) {
							color = backgroundPixels[bgRow + y];
						}

						pixel = color & transparentColor;
						if (y < bottomA) {
							frameBuffer[frameIndex] = pixel;
						}

						if (y < bottomB) {
							frameBuffer[frameIndex + 1] = pixel;
						}

						texY += texStep;
						frameIndex += viewStride;
					}
				}

				// Both background columns advance one step per ray; bgRowNext starts one step
				// ahead for the right column of the pair.
				bgRow += backgroundOffset;
				if (bgRow >= backgroundPixels.length) {
					bgRow = 0;
				}

				bgRowNext += backgroundOffset;
				if (bgRowNext >= backgroundPixels.length) {
					bgRowNext = 0;
				}

				ray++;
				column += 2;
			}

			// Units are drawn far to near so nearer ones overwrite; sprite rows are half-height
			// view rows, so each is written to two screen rows.
			for (int visIndex = 0; visIndex < visibleCount; visIndex++) {
				short[] sprite = visibleUnits[visIndex];
				short unitIdx = sprite[1];
				if (sprite[21] != 0 && sprite[13] <= scanLimit && sprite[17] < viewWidth && sprite[18] >= 0) {
					short spriteId = unitSpriteIds[unitIdx];
					if (spriteInfo[spriteId][0] != -1) {
						byte[] bs = GameView.textureBytes[spriteRefs[spriteId][0]];
						int[] is = GameView.texturePalettes[spriteRefs[spriteId][0]][spriteRefs[spriteId][1]];
						short[] ss1 = GameView.textureShorts[spriteRefs[spriteId][0]];
						int colorKey = spriteColorKey[spriteId];
						int rowStart;
						if (sprite[19] <= 0) {
							rowStart = 0;
						} else {
							// Sprite rows are view rows, half the screen height, so the start row
							// is doubled.
							rowStart = bufferStride * sprite[19] << 1;
						}

						// Texture texels per screen column in 2^14: a 32-wide texture over a
						// 64-column span steps half a texel.
						int xStep = (spriteInfo[spriteId][1] << 14) / (sprite[18] - sprite[17] + 1);
						int yStep = (spriteInfo[spriteId][2] << 14) / (sprite[20] - sprite[19] + 1);
						short firstRow = sprite[19];
						int texYStart = 0;
						// A sprite starting above the view skips the matching texture rows.
						if (firstRow < 0) {
							texYStart = -firstRow * yStep;
							firstRow = 0;
						}

						int lastRow = sprite[20];
						if (lastRow > viewHeight) {
							lastRow = viewHeight;
						}

						int texYHalfStart = texYStart + (yStep >> 1);
						// Full-detail units sample each 2x2 block at four points, offset half a
						// step in x and y, and leave see-through texels unwritten.
						if (unitTypeByIndex[unitIdx].fullDetail) {
							int texXFixed;
							int texXStep;
							// Mirrored textures are walked from the last texel backwards.
							if (spriteRefs[spriteId][2] == 1) {
								texXFixed = (spriteInfo[spriteId][1] << 14) - 1;
								texXStep = -xStep;
							} else {
								texXFixed = 0;
								texXStep = xStep;
							}

							int texXHalf = texXFixed + (texXStep >> 1);
							int screenCol = sprite[17];
							while (screenCol < sprite[18]) {
								// A column is drawn only where the unit is nearer than that ray's
								// wall, or always when [26] is 0; [23] records that some part was
								// drawn, for the visibility events in updateUnit.
								if (screenCol >= 0 && screenCol < viewWidth && (unitTimers[unitIdx][0] < columnDistances[screenCol] || sprite[26] == 0)) {
									sprite[23] = 1;
									int upper = rowStart;
									int lower = rowStart + bufferStride;
									int texColA = spriteInfo[spriteId][3] + (texXFixed >> 14);
									int texColB = spriteInfo[spriteId][3] + (texXHalf >> 14);
									int offset = screenCol << 1;
									int row = firstRow;
									int texY = texYStart;
									int texYHalf = texYHalfStart;
									while (row < lastRow) {
										int srcRow = texY >> 14;
										int srcRowHalf = texYHalf >> 14;
										int color = is[bs[ss1[spriteInfo[spriteId][4] + srcRow] + texColA] & 0xff];
										if (color != colorKey) {
											frameBuffer[upper + offset] = color & transparentColor;
										}

										int colorRight = is[bs[ss1[spriteInfo[spriteId][4] + srcRow] + texColB] & 0xff];
										if (colorRight != colorKey) {
											frameBuffer[upper + offset + 1] = colorRight & transparentColor;
										}

										int colorBelow = is[bs[ss1[spriteInfo[spriteId][4] + srcRowHalf] + texColA] & 0xff];
										if (colorBelow != colorKey) {
											frameBuffer[lower + offset] = colorBelow & transparentColor;
										}

										pixel = is[bs[ss1[spriteInfo[spriteId][4] + srcRowHalf] + texColB] & 0xff];
										if (pixel != colorKey) {
											frameBuffer[lower + offset + 1] = pixel & transparentColor;
										}

										upper += bufferStride2;
										lower = upper + bufferStride;
										row++;
										texY += yStep;
										texYHalf += yStep;
									}
								}

								screenCol++;
								texXFixed += texXStep;
								texXHalf += texXStep;
							}
						} else {
							int texXFixed;
							int texXStep;
							if (spriteRefs[spriteId][2] == 1) {
								texXFixed = (spriteInfo[spriteId][1] << 14) - 1;
								texXStep = -xStep;
							} else {
								texXFixed = 0;
								texXStep = xStep;
							}

							int screenCol = sprite[17];
							while (screenCol < sprite[18]) {
								if (screenCol >= 0 && screenCol < viewWidth && (unitTimers[unitIdx][0] < columnDistances[screenCol] || sprite[26] == 0)) {
									sprite[23] = 1;
									int frameIndex = rowStart;
									int texCol = spriteInfo[spriteId][3] + (texXFixed >> 14);
									int offset = screenCol << 1;
									// The sample is fetched only when the source row changes; the
									// 2x2 block is written only for opaque samples.
									int lastSrcRow = -1;
									int row = firstRow;
									int texY = texYStart;
									while (row < lastRow) {
										int srcRow = texY >> 14;
										if (srcRow != lastSrcRow) {
											int color = is[bs[ss1[spriteInfo[spriteId][4] + srcRow] + texCol] & 0xff];
											opaque = color != colorKey ? 1 : 0;
											pixel = color & transparentColor;
											lastSrcRow = srcRow;
										}

										int nextIndex;
										if (opaque != 0) {
											frameBuffer[frameIndex + offset] = pixel;
											frameBuffer[frameIndex + offset + 1] = pixel;
											nextIndex = frameIndex + bufferStride;
											frameBuffer[nextIndex + offset] = pixel;
											frameBuffer[nextIndex + offset + 1] = pixel;
										} else {
											nextIndex = frameIndex + bufferStride;
										}

										frameIndex = nextIndex + bufferStride;
										row++;
										texY += yStep;
									}
								}

								screenCol++;
								texXFixed += texXStep;
							}
						}
					}
				}
			}

			// Blits the whole buffer with scan length viewStride and no alpha processing.
			graphics.drawRGB(frameBuffer, 0, viewStride, screenX, screenY, viewStride, screenHeight, false);
		}
	}

	/**
	 * Full-resolution counterpart of renderDoubled using columnHeights, one screen column per ray;
	 * it also sets frameDrawn after the blit.
	 */
	public static void render(Graphics graphics, int screenX, int screenY) {
		int pixel = 0;
		int opaque = 1;
		if (ready2 && frameReady) {
			int bgRow = 0;
			for (int ray = 0; ray < viewWidth; ray++) {
				short columnHeight = columnHeights[ray];
				int yOffset = gridStep * columnHeight >> 6;
				if (columnDistances[ray] > visibilityRange) {
					columnHeight = 0;
				}

				int wallTop = centerY - (columnHeight >> 1) + yOffset;
				int wallBottom = wallTop + columnHeight;
				int skip = 0;
				if (wallTop < 0) {
					skip = -wallTop;
					wallTop = 0;
				}

				if (wallBottom > screenHeight) {
					wallBottom = screenHeight;
				}

				short texture = columnTextures[ray];
				byte[] bs = GameView.textureBytes[spriteRefs[texture][0]];
				int[] is = GameView.texturePalettes[spriteRefs[texture][0]][spriteRefs[texture][1]];
				short[] ss = GameView.textureShorts[spriteRefs[texture][0]];
				int textureX = columnOffsets[ray];
				if (textureX >= spriteInfo[texture][1]) {
					textureX = spriteInfo[texture][1] - 1;
				}

				int texColumn = textureX + spriteInfo[texture][3];
				int colorKey = spriteColorKey[texture];
				int texY = 0;
				int texStep = 0;
				if (columnHeight != 0) {
					texStep = (spriteInfo[texture][2] << 14) / columnHeight;
					texY = texStep * skip;
				}

				int frameIndex = ray;
				// Every row of the column is written: texture inside the wall span, background
				// elsewhere and where the texel equals the colour key.
				for (int y = 0; y < viewHeight; y++) {
					if (y >= wallTop && y < wallBottom) {
						int color = is[bs[ss[spriteInfo[texture][4] + texY >> 14] + texColumn] & 0xff];
						if (color == colorKey) {
							pixel = backgroundPixels[bgRow + y] & transparentColor;
						} else {
							pixel = color & transparentColor;
						}

						texY += texStep;
					} else {
						pixel = backgroundPixels[bgRow + y] & transparentColor;
					}

					frameBuffer[frameIndex] = pixel;
					frameIndex += bufferStride;
				}

				bgRow += backgroundOffset;
				if (bgRow >= backgroundPixels.length) {
					bgRow = 0;
				}
			}

			for (int visIndex = 0; visIndex < visibleCount; visIndex++) {
				short[] sprite = visibleUnits[visIndex];
				short unitIdx = sprite[1];
				short spriteId = unitSpriteIds[unitIdx];
				byte[] bs = GameView.textureBytes[spriteRefs[spriteId][0]];
				int[] is = GameView.texturePalettes[spriteRefs[spriteId][0]][spriteRefs[spriteId][1]];
				short[] ss1 = GameView.textureShorts[spriteRefs[spriteId][0]];
				int colorKey = spriteColorKey[spriteId];
				int rowStart;
				if (sprite[19] <= 0) {
					rowStart = 0;
				} else {
					rowStart = bufferStride * sprite[19];
				}

				int xStep = (spriteInfo[spriteId][1] << 14) / (sprite[18] - sprite[17] + 1);
				int yStep = (spriteInfo[spriteId][2] << 14) / (sprite[20] - sprite[19] + 1);
				short firstRow = sprite[19];
				int texYStart = 0;
				if (firstRow < 0) {
					texYStart = -firstRow * yStep;
					firstRow = 0;
				}

				int lastRow = sprite[20];
				if (lastRow > viewHeight) {
					lastRow = viewHeight;
				}

				int texXFixed;
				int texXStep;
				if (spriteRefs[spriteId][2] == 1) {
					texXFixed = (spriteInfo[spriteId][1] << 14) - 1;
					texXStep = -xStep;
				} else {
					texXFixed = 0;
					texXStep = xStep;
				}

				int screenCol = sprite[17];
				while (screenCol < sprite[18]) {
					// Same occlusion rule as renderDoubled: per column, skipped where the wall is
					// nearer unless [26] is 0, and [23] marks the unit as drawn.
					if (screenCol >= 0 && screenCol < viewWidth && (unitTimers[unitIdx][0] < columnDistances[screenCol] || sprite[26] == 0)) {
						sprite[23] = 1;
						int frameIndex = rowStart;
						int texCol = spriteInfo[spriteId][3] + (texXFixed >> 14);
						int lastSrcRow = -1;
						int row = firstRow;
						int texY = texYStart;
						while (row < lastRow) {
							int srcRow = texY >> 14;
							if (srcRow != lastSrcRow) {
								int color = is[bs[ss1[spriteInfo[spriteId][4] + srcRow] + texCol] & 0xff];
								opaque = color != colorKey ? 1 : 0;
								pixel = color & transparentColor;
								lastSrcRow = srcRow;
							}

							if (opaque != 0) {
								frameBuffer[frameIndex + screenCol] = pixel;
							}

							frameIndex += bufferStride;
							row++;
							texY += yStep;
						}
					}

					screenCol++;
					texXFixed += texXStep;
				}
			}

			graphics.drawRGB(frameBuffer, 0, viewStride, screenX, screenY, viewStride, screenHeight, false);
			frameDrawn = true;
		}
	}

	/**
	 * Cosine from sinTable by a quarter-turn shift; valid for angles in [-angleSteps, angleSteps).
	 */
	public static int cosAt(int angle) {
		int idx = (angle < 0 ? angleSteps + angle : angle) + quarterTurn;
		if (idx >= angleSteps) {
			idx -= angleSteps;
		}

		return sinTable[idx];
	}

	// binary search in the tangent table
	public static int findAngleIndex(int ratio) {
		// Returns the index whose tangent is nearest ratio (a tangent scaled by 2^14): positive
		// ratios search the first quarter turn, negative ones the second, where tanTable's
		// -99999999 at quarterTurn bounds the search from below; ratios above the range's last
		// entry return that index.
		if (ratio == 0) {
			return 0;
		}

		if (ratio == 99999999) {
			return quarterTurn;
		}

		int lo;
		int hi;
		if (ratio >= 0) {
			lo = 0;
			hi = quarterTurn - 1;
			if (ratio > tanTable[hi]) {
				return hi;
			}
		} else {
			lo = quarterTurn;
			hi = halfTurn - 1;
			if (ratio > tanTable[hi]) {
				return hi;
			}
		}

		int mid;
		// Keeps tanTable[lo] <= ratio <= tanTable[hi] and stops once ratio lies between mid and
		// mid + 1.
		for (mid = lo + hi >> 1; ratio < tanTable[mid] || ratio > tanTable[mid + 1]; mid = lo + hi >> 1) {
			if (ratio < tanTable[mid]) {
				hi = mid;
			} else {
				lo = mid;
			}
		}

		return ratio - tanTable[mid] < tanTable[mid + 1] - ratio ? mid : mid + 1;
	}

	/**
	 * Recomputes the forward vector from headingIndex; it must follow every heading change, as
	 * setHeading and update do.
	 */
	public static void updateVelocity() {
		World.stepX = World.cosAt(World.headingIndex) * World.zoom;
		World.stepY = World.sinTable[World.headingIndex] * World.zoom;
	}

	/**
	 * Sets the strafe vector a quarter turn from the heading, added when forward is true (towards
	 * the screen column 0 side) and subtracted otherwise, with length baseSpeed world units per
	 * 1024 ms; y is negated because y grows downwards.
	 */
	public static void aimAlongHeading(boolean forward) {
		int idx;
		if (forward) {
			idx = World.headingIndex + World.quarterTurn;
			if (idx >= World.angleSteps) {
				idx -= World.angleSteps;
			}
		} else {
			idx = World.headingIndex - World.quarterTurn;
			if (idx < 0) {
				idx += World.angleSteps;
			}
		}

		World.velocityX = World.cosAt(idx) * World.baseSpeed;
		World.velocityY = -(World.sinTable[idx] * World.baseSpeed);
	}

	// integer square root by Newton iterations
	public static int distance(long dx, long dy) {
		// Large components are quartered or halved first and the root shifted back, so those
		// results lose their low bits.
		int shift = 0;
		long absX = Math.abs(dx);
		long absY = Math.abs(dy);
		if (absX >= 2048L || absY >= 2048L) {
			absX >>= 2;
			absY >>= 2;
			shift = 2;
		} else if (absX >= 1024L || absY >= 1024L) {
			absX >>= 1;
			absY >>= 1;
			shift = 1;
		}

		// sq is the squared length in 2^14; Newton's step converges to r with r * r = sq << 14,
		// the length times 2^14. For (3, 4) it starts at 13 << 14 and settles at 5 << 14,
		// returning 5.
		long sq = absX * absX + absY * absY << 14;
		long root = sq + 16384L >> 1;
		long sqScaled = sq << 28;
		for (int iter = 0; iter < 12; iter++) {
			root = root + (sqScaled / root >> 14) >> 1;
		}

		return (int) (root >> 14 << shift);
	}

	/**
	 * Derives view geometry from screen size and mode and must run before castRays or any render;
	 * tables and arrays are rebuilt only when their sizes change. Width 240 in mode 0 gives
	 * viewWidth 240, centerX 120, angleSteps 1440, quarterTurn 360 and zoomFactor (120 << 14) /
	 * 9459 = 207.
	 */
	public static void setupView(int width, int height, int renderModeIn) {
		renderMode = renderModeIn;
		frameRate = 60;
		int fovScale = 9459;
		distanceScale = 17179869184L;
		viewStride = width;
		screenHeight = height;
		centerY = height / 2;
		if (renderModeIn != 1 && renderModeIn != 2) {
			viewWidth = width;
			centerX = viewWidth >> 1;
			viewHeight = height;
			halfViewHeight = viewHeight >> 1;
		} else {
			viewWidth = width >> 1;
			centerX = viewWidth >> 1;
			viewHeight = height >> 1;
			halfViewHeight = viewHeight >> 1;
		}

		halfColumns = viewWidth / 2;
		zoomFactor = (centerX << 14) / fovScale;
		angleSteps = 360 * viewWidth / frameRate;
		angleWrap = angleSteps << 14;
		quarterTurn = angleSteps / 4;
		eighthTurn = quarterTurn / 2;
		halfTurn = angleSteps * 2 / 4;
		halfTurnFixed = halfTurn << 14;
		threeQuarterTurn = angleSteps * 3 / 4;
		fullTurn = angleSteps;
		viewColumns = viewWidth;
		hitRadius = 163840;
		visibilityRange = 11010048;
		wallMargin = 81920;
		minUnitDistance = 20;
		lineOfSightLimit = frameRate * 3 / 2;
		twiceFrameRate = frameRate * 2;
		scanLimit = 512;
		nearDistance = 1048576 * zoomFactor;
		farDistance = nearDistance * 2;
		// Tables hold angleSteps + 1 entries so index angleSteps is valid; they are rebuilt only
		// when that size changes, which happens only when viewWidth changes.
		if (sinTable == null || tanTable == null || sinTable.length != angleSteps + 1 || tanTable.length != angleSteps + 1) {
			sinTable = null;
			tanTable = null;
			sinTable = new short[angleSteps + 1];
			invSinTable = new int[angleSteps + 1];
			tanTable = new int[angleSteps + 1];
			for (int angle = 0; angle <= angleSteps; angle++) {
				// angle * 411774 / angleSteps converts an index into sinFixed units, and >> 2
				// turns sinFixed's 2^16 scale into 2^14.
				sinTable[angle] = (short) (sinFixed(angle * 411774 / angleSteps) >> 2);
				if (sinTable[angle] == 0) {
					invSinTable[angle] = 268435456;
				} else {
					invSinTable[angle] = 268435456 / sinTable[angle];
				}

				// quarterTurn and threeQuarterTurn get sentinels instead of computed tangents;
				// castRays compares against these exact values for vertical rays, and
				// findAngleIndex uses the first as its lower bound.
				if (angle == quarterTurn) {
					tanTable[angle] = -99999999;
				} else if (angle == threeQuarterTurn) {
					tanTable[angle] = 99999999;
				} else {
					int fixedAngle = angle * 411774 / angleSteps;
					int sin = sinFixed(fixedAngle);
					int cos = sinFixed(fixedAngle + 102943);
					if (cos != 0) {
						// (sin << 32) / cos is tan * 2^32; >> 16 and >> 2 leave 2^14. A zero
						// cosine gets the extreme int value of the sine's sign, shifted the same
						// way.
						tanTable[angle] = (int) (((long) sin << 32) / cos >> 16) >> 2;
					} else {
						tanTable[angle] = (sin < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE) >> 2;
					}
				}
			}
		}

		// All per-ray arrays are replaced together, keyed on the length of columnHeights.
		if (columnHeights == null || columnHeights.length != viewWidth + 1) {
			columnHeights = null;
			columnHeights = new short[viewWidth + 1];
			columnTextures = null;
			columnTextures = new short[viewWidth + 1];
			columnOffsets = null;
			columnOffsets = new byte[viewWidth + 1];
			columnDistances = null;
			columnDistances = new int[viewWidth + 1];
			columnFlags = null;
			columnFlags = new short[viewWidth + 1];
		}

		columnCount = 0;
		// Only mode 1 keeps columnTops, one entry per screen column; other modes drop it.
		if (renderModeIn == 1) {
			if (columnTops == null || columnTops.length != viewStride) {
				columnTops = new short[viewStride];
			}
		} else {
			columnTops = null;
		}

		if (frameBuffer == null || frameBuffer.length != viewStride * screenHeight) {
			frameBuffer = null;
			frameBuffer = new int[viewStride * screenHeight];
		}

		bufferStride = viewStride;
		bufferStride2 = viewStride * 2;
		lastFrameIndex = -1;
	}

	/**
	 * -1 disables masking; any other value reads the mask from paletteTable, which must already be
	 * loaded.
	 */
	public static void setTransparentColor(int colorIndex) {
		if (colorIndex == -1) {
			transparentColor = -1;
		} else {
			transparentColor = paletteTable[colorIndex];
		}
	}

	// fixed-point sine, 411774 units per full turn, result scaled by 65536
	public static int sinFixed(int angleInput) {
		// 411774 is about 2π * 65536, so input is radians in 16.16; the quarter (102943), half
		// (205887) and three-quarter (308830) marks fold it into the first quadrant, flipping the
		// sign for the lower half.
		int idx = angleInput % 411774;
		int negative;
		if ((negative = idx < 0 ? 1 : 0) != 0) {
			idx = -idx;
		}

		if (idx >= 102943) {
			if (idx < 205887) {
				idx = 205887 - idx;
			} else if (idx < 308830) {
				idx -= 205887;
				negative = negative == 0 ? 1 : 0;
			} else {
				idx = 411774 - idx;
				negative = negative == 0 ? 1 : 0;
			}
		}

		// Odd polynomial in the folded angle with coefficients scaled by 2^16; sinFixed(102943)
		// comes out close to 65536.
		int sq = (int) ((long) idx * idx >> 16);
		int val = (int) (idx * (65536L + (sq * ((sq * 498L >> 16) - 10881L) >> 16)) >> 16);
		return negative != 0 ? -val : val;
	}

	/**
	 * Sets both heading forms together so update's fixed-point turning starts from the new value.
	 */
	public static void setHeading(int heading) {
		headingIndex = heading;
		headingFixed = heading << 14;
		updateVelocity();
	}

	public static void setTurnSpeed(int speed) {
		turnSpeedValue = speed;
		turnSpeed = speed << 14;
	}

	// starts a half turn at the given speed
	public static void startTurnAround(int speed) {
		// The deadline is how long a half turn takes at speed steps per second: halfTurn 720 at
		// speed 360 gives 2000 ms; speed must be nonzero.
		turnTargetFixed = headingIndex + halfTurn;
		if (turnTargetFixed >= angleSteps) {
			turnTargetFixed -= angleSteps;
		}

		turnTargetFixed <<= 14;
		turnProgress = 0;
		setTurnSpeed(speed);
		turnDeadline = System.currentTimeMillis() - GameView.startTime + 1000 * halfTurn / speed;
		turning = true;
	}

	/**
	 * Walks from (x1, y1) toward (x2, y2) in world units, one tile along the major axis per step.
	 * Returns true on reaching the target tile, or passing the target along the major axis, and
	 * false at the first wall tile. Points in the same tile always see each other.
	 */
	public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
		int dxCells = x2 - x1;
		int absDx = Math.abs(dxCells);
		int dyCells = y2 - y1;
		int absDy = Math.abs(dyCells);
		int cx1 = x1 >> 6;
		int cy1 = y1 >> 6;
		int cx2 = x2 >> 6;
		int cy2 = y2 >> 6;
		if (cx1 == cx2 && cy1 == cy2) {
			return true;
		}

		int stepXs;
		int stepYs;
		int curX;
		int curY;
		// The major axis steps one tile (64 units) and the minor axis steps proportionally: from
		// (0, 0) to (200, 100) steps (64, 32), passing tiles (1, 0) and (2, 1) before reaching
		// target tile (3, 1).
		if (absDx > absDy) {
			stepXs = dxCells >= 0 ? 64 : -64;
			stepYs = dyCells * 64 / absDx;
			curX = x1 + stepXs;
			curY = y1 + stepYs;
		} else {
			stepYs = dyCells >= 0 ? 64 : -64;
			stepXs = dxCells * 64 / absDy;
			curX = x1 + stepXs;
			curY = y1 + stepYs;
		}

		while (true) {
			int tx = curX >> 6;
			int ty = curY >> 6;
			// The product is positive once the walk has passed x2 (or y2) along the major axis.
			if (tx == cx2 && ty == cy2 || (absDx > absDy ? (curX - x2) * stepXs : (curY - y2) * stepYs) > 0) {
				return true;
			}

			if (wallGrid[ty][tx] != 0) {
				return false;
			}

			curX += stepXs;
			curY += stepYs;
		}
	}

	/**
	 * Fills a fresh unit array: slot, type, frame layer 0, only the active bit, shown, no motion
	 * or animation, health and script id from the type, and [26] set for active types. currentUnit
	 * must point at the slot's array; initUnit completes it.
	 */
	public static void placeUnit(int unitId, int unitIndex, TileMap unitType) {
		currentUnit[0] = (short) unitId;
		currentUnit[1] = (short) unitIndex;
		unitTypeByIndex[unitIndex] = unitType;
		currentUnit[3] = 0;
		currentUnit[2] = 1;
		currentUnit[37] = 0;
		currentUnit[27] = 0;
		currentUnit[21] = 1;
		currentUnit[26] = (short) (unitType.active ? 1 : 0);
		currentUnit[35] = 0;
		currentUnit[6] = unitType.health;
		currentUnit[43] = unitType.scriptId;
		currentUnit[48] = 0;
	}

	/**
	 * Call after placeUnit and after [7], [8] and [9] are set: distance starts at 32767 until
	 * castRays measures it, and the start position saved in [29],[30] anchors position modes 2 and
	 * 5 and properties 118 and 119.
	 */
	public static void initUnit() {
		currentUnit[13] = 32767;
		setUnitScale(currentUnit[9]);
		currentUnit[29] = currentUnit[7];
		currentUnit[30] = currentUnit[8];
		currentUnit[46] = 0;
		if (currentUnit[43] != 0) {
			attachScript(currentUnit[43]);
		}

		currentUnit[23] = 0;
	}

	// Unit scripts (pobocne vlakna)
	public static void attachScript(int scriptId) {
		// Takes a free script thread, starts it with scriptId and runs it once immediately; a
		// thread already in state 2 after that run is released, and without a free thread the slot
		// stays null.
		short unitIdx = currentUnit[1];
		unitScripts[unitIdx] = GameView.findFreeThread();
		if (unitScripts[unitIdx] != null) {
			GameView.initScript(unitScripts[unitIdx], scriptId);
			GameView.runScript(unitScripts[unitIdx]);
			if (unitScripts[unitIdx][1] == 2) {
				unitScripts[unitIdx] = null;
			}
		}
	}

	/**
	 * Each argument of -1 keeps the current layer ([3]), direction row ([4]) or frame ([5]);
	 * values are cast to byte, so they must fit -128..127.
	 */
	public static void setUnitFrame(int frameA, int frameB, int frameC) {
		short unitIdx = currentUnit[1];
		TileMap unitType = unitTypeByIndex[unitIdx];
		if (frameA != -1) {
			currentUnit[3] = (byte) frameA;
		}

		if (frameB != -1) {
			currentUnit[4] = (byte) frameB;
		}

		if (frameC != -1) {
			currentUnit[5] = (byte) frameC;
		}

		// The frame is found at row * the layer's layerTileHeights entry + frame; the size
		// numerators are premultiplied by zoomFactor << 14 so castRays only divides by depth.
		int frameIndex = currentUnit[4] * unitType.layerTileHeights[currentUnit[3]] + currentUnit[5];
		unitSpriteIds[unitIdx] = unitType.layerTiles[currentUnit[3]][frameIndex];
		currentUnit[15] = unitType.spriteWidths[currentUnit[3]][frameIndex];
		currentUnit[16] = unitType.spriteHeights[currentUnit[3]][frameIndex];
		unitVectors[unitIdx][1] = currentUnit[15] * zoomFactor << 14;
		unitVectors[unitIdx][2] = currentUnit[16] * zoomFactor << 14;
	}

	/**
	 * Saves the previous position and distance, then clamps into [0, mapCols - 1] x [0, mapRows -
	 * 1] world units; x -5 becomes 0.
	 */
	public static void setTargetPosition(int x, int y) {
		currentUnit[33] = currentUnit[7];
		currentUnit[34] = currentUnit[8];
		currentUnit[14] = currentUnit[13];
		if (x < 0) {
			x = 0;
		}

		if (x >= mapCols) {
			x = mapCols - 1;
		}

		if (y < 0) {
			y = 0;
		}

		if (y >= mapRows) {
			y = mapRows - 1;
		}

		currentUnit[7] = (short) x;
		currentUnit[8] = (short) y;
	}

	/**
	 * Vertical offset numerator (32 - scale + gridStep) scaled by zoomFactor in 2^14; castRays
	 * divides it by depth and adds it to the sprite top, so with gridStep 0 scale 32 stands on the
	 * horizon and smaller scales sit lower.
	 */
	public static void setUnitScale(int scale) {
		short unitIdx = currentUnit[1];
		currentUnit[9] = (short) scale;
		unitVectors[unitIdx][0] = 32 - currentUnit[9] + gridStep;
		unitVectors[unitIdx][0] = (unitVectors[unitIdx][0] << 14) * World.zoomFactor;
	}

	/**
	 * With the flag set updateUnit snaps to the goal and stops on arrival; without it the unit
	 * keeps moving and only event 145 fires.
	 */
	public static void setGoal(int goalX, int goalY, boolean goalFlag) {
		currentUnit[31] = (short) goalX;
		currentUnit[32] = (short) goalY;
		currentUnit[48] = (short) (goalFlag ? 1 : 0);
	}

	/**
	 * Velocity is the goal direction scaled to speed [28]: dx 30, dy 40 at speed 50 gives distance
	 * 50 and velocity (30, 40) world units per 1024 ms. Movement starts from the current position
	 * with a fresh timer.
	 */
	public static void computeGoalHeading() {
		short unitIdx = currentUnit[1];
		int dxGoal = currentUnit[31] - currentUnit[7];
		int dyGoal = currentUnit[32] - currentUnit[8];
		int goalDist = distance(dxGoal, dyGoal);
		if (goalDist == 0) {
			unitVectors[unitIdx][4] = 0;
			unitVectors[unitIdx][3] = 0;
		} else {
			unitVectors[unitIdx][3] = dxGoal * currentUnit[28] / goalDist;
			unitVectors[unitIdx][4] = dyGoal * currentUnit[28] / goalDist;
		}

		unitVectors[unitIdx][5] = currentUnit[7] << 14;
		unitVectors[unitIdx][6] = currentUnit[8] << 14;
		currentUnit[33] = currentUnit[7];
		currentUnit[34] = currentUnit[8];
		currentUnit[14] = currentUnit[13];
		currentUnit[27] = 1;
		unitTimers[unitIdx][1] = System.currentTimeMillis() - GameView.startTime;
		int goalAngle;
		if (dxGoal == 0) {
			if (dyGoal >= 0) {
				goalAngle = quarterTurn;
			} else {
				goalAngle = threeQuarterTurn;
			}
		} else if (dyGoal == 0) {
			if (dxGoal < 0) {
				goalAngle = 0;
			} else {
				goalAngle = halfTurn;
			}
		} else {
			// The facing's slope is -dy / dx, as y grows downwards; a goal with a smaller y
			// takes another half turn.
			goalAngle = findAngleIndex(-(dyGoal << 14) / dxGoal);
			if (dyGoal < 0) {
				goalAngle += halfTurn;
			}
		}

		// Subtracting a half turn maps the angle into the heading convention of stepUnitMove and
		// the facing code: a goal straight towards +x gives halfTurn above and heading 0 here.
		int headingDelta = goalAngle - halfTurn;
		if (headingDelta < 0) {
			headingDelta += angleSteps;
		}

		currentUnit[10] = (short) headingDelta;
	}

	/**
	 * delta 0 starts continuous motion along heading [10] at speed [28] with the goal set at the
	 * map edge it heads for; any other delta moves the unit delta world units at once and stops
	 * it.
	 */
	public static void stepUnitMove(int delta) {
		short unitIdx = currentUnit[1];
		if (delta == 0) {
			unitVectors[unitIdx][3] = cosAt(currentUnit[10]) * currentUnit[28] >> 14;
			unitVectors[unitIdx][4] = -(sinTable[currentUnit[10]] * currentUnit[28]) >> 14;
			if (unitVectors[unitIdx][3] > 0) {
				currentUnit[31] = (short) (World.mapWidthTiles * 64 - 1);
			} else {
				currentUnit[31] = 0;
			}

			if (unitVectors[unitIdx][4] > 0) {
				currentUnit[32] = (short) (World.mapHeightTiles * 64 - 1);
			} else {
				currentUnit[32] = 0;
			}

			unitVectors[unitIdx][5] = currentUnit[7] << 14;
			unitVectors[unitIdx][6] = currentUnit[8] << 14;
			currentUnit[33] = currentUnit[7];
			currentUnit[34] = currentUnit[8];
			currentUnit[14] = currentUnit[13];
			currentUnit[27] = 1;
			unitTimers[unitIdx][1] = System.currentTimeMillis() - GameView.startTime;
		} else {
			unitVectors[unitIdx][5] += cosAt(currentUnit[10]) * delta;
			unitVectors[unitIdx][6] += -(sinTable[currentUnit[10]] * delta);
			currentUnit[7] = (short) (unitVectors[unitIdx][5] >> 14);
			currentUnit[8] = (short) (unitVectors[unitIdx][6] >> 14);
			currentUnit[27] = 0;
		}
	}

	// update unit per frame
	public static boolean updateUnit() {
		// Runs one update for currentUnit: pending activation bits, visibility events, facing and
		// animation frames, then distance events and movement in sub-steps as update does, and
		// finally one slice of its script.
		short unitIdx = currentUnit[1];
		TileMap unitType = unitTypeByIndex[unitIdx];

		// Bit 4 (opcode 86) flips the active bit off and returns before timing or script work, so
		// the update loop skips the unit from then on.
		if ((currentUnit[2] & 4) != 0) {
			currentUnit[2] ^= 1;
			currentUnit[2] ^= 4;
			return true;
		}

		if ((currentUnit[2] & 2) != 0) {
			currentUnit[2] |= 1;
			currentUnit[2] ^= 2;
		}

		// The timer is refreshed at once; the elapsed time is capped at 1000 ms below, so a unit
		// that sat inactive moves at most one second's worth.
		int elapsedMs = (int) (System.currentTimeMillis() - GameView.startTime - unitTimers[unitIdx][1]);
		unitTimers[unitIdx][1] = System.currentTimeMillis() - GameView.startTime;
		if (currentUnit[21] == 1) {
			// [23] is set by the renderers when any column of the sprite was drawn; compared with
			// last frame's [24], 152 fires when the sprite appears and 153 when it disappears, if
			// bits 0x80 and 0x100 (opcode 99) enable them.
			if ((currentUnit[46] & 0x80) != 0 && currentUnit[23] == 1 && currentUnit[24] == 0) {
				notifyUnitScript(152, null);
			}

			if ((currentUnit[46] & 0x100) != 0 && currentUnit[23] == 0 && currentUnit[24] == 1) {
				notifyUnitScript(153, null);
			}

			currentUnit[24] = currentUnit[23];
			currentUnit[23] = 0;
			// pick the facing frame from the angle between unit and viewer
			if (currentUnit[22] == 1 && unitType.layerModes[currentUnit[3]] == 4) {
				// Player's bearing from the unit relative to its heading: within an eighth turn
				// either side of zero the unit shows row 0, then rows 1, 3 and 2 in successive
				// quarter-turn sectors.
				int relAngle = currentUnit[11] - currentUnit[10] + halfTurn;
				if (relAngle < 0) {
					relAngle = angleSteps + relAngle;
				} else if (relAngle >= angleSteps) {
					relAngle -= angleSteps;
				}

				if (relAngle < threeQuarterTurn + eighthTurn && relAngle > eighthTurn) {
					if (relAngle > eighthTurn && relAngle <= quarterTurn + eighthTurn) {
						setUnitFrame(-1, 1, -1);
					} else if (relAngle > quarterTurn + eighthTurn && relAngle <= halfTurn + eighthTurn) {
						setUnitFrame(-1, 3, -1);
					} else {
						setUnitFrame(-1, 2, -1);
					}
				} else {
					setUnitFrame(-1, 0, -1);
				}
			}

			if (currentUnit[21] == 1 && currentUnit[37] == 1) {
				// With [39] 0 the period [38] counts updateUnit calls, otherwise unitTimers[2] is
				// a clock deadline; when the frame counter wraps, a one-shot animation ([40])
				// stops and fires 154 once.
				if (currentUnit[39] == 0) {
					unitTimers[unitIdx][2] += 1L;
					if (unitTimers[unitIdx][2] >= currentUnit[38]) {
						currentUnit[41]++;
						if (currentUnit[41] >= unitType.layerTileHeights[currentUnit[3]]) {
							currentUnit[41] = 0;
							if (currentUnit[40] != 0) {
								currentUnit[37] = 0;
								if ((currentUnit[46] & 0x200) != 0) {
									notifyUnitScript(154, null);
									currentUnit[46] ^= 0x200;
								}
							}
						}

						setUnitFrame(-1, -1, currentUnit[41]);
						unitTimers[unitIdx][2] = 0L;
					}
				} else {
					long nowMs = System.currentTimeMillis() - GameView.startTime;
					if (nowMs >= unitTimers[unitIdx][2]) {
						currentUnit[41]++;
						if (currentUnit[41] >= unitType.layerTileHeights[currentUnit[3]]) {
							currentUnit[41] = 0;
							if (currentUnit[40] != 0) {
								currentUnit[37] = 0;
								if ((currentUnit[46] & 0x200) != 0) {
									notifyUnitScript(154, null);
									currentUnit[46] ^= 0x200;
								}
							}
						}

						setUnitFrame(-1, -1, currentUnit[41]);
						unitTimers[unitIdx][2] = nowMs + currentUnit[38];
					}
				}
			}

			if (elapsedMs > 1000) {
				elapsedMs = 1000;
			}

			int stepMs;
			int stepCount;
			if (elapsedMs < 256) {
				stepMs = elapsedMs;
				stepCount = 1;
			} else {
				stepCount = elapsedMs >> 8;
				if (stepCount * 256 < elapsedMs) {
					stepCount++;
				}

				if (stepCount == 0) {
					stepCount = 1;
				}

				stepMs = elapsedMs / stepCount;
			}

			long stepScale = stepMs << 14 >> 10;
			for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
				// The first sub-step reuses the distance castRays measured; later ones recompute
				// it from the moved position.
				currentUnit[14] = currentUnit[13];
				int absDist;
				if (stepIndex == 0) {
					absDist = Math.abs(currentUnit[13]);
				} else {
					absDist = distance(currentUnit[7] - posX, currentUnit[8] - posY);
				}

				currentUnit[13] = (short) absDist;
				// Interakcia so zvolenou jednotkou
				if (absDist < unitTypeByIndex[unitIdx].nearbyRange) {
					// 148 fires once when the player comes within the type's nearbyRange and 149
					// once on leaving it; [35] remembers which side the player is on.
					if (currentUnit[35] == 0) {
						GameView.wakeThread(unitScripts[unitIdx], 148);
						currentUnit[35] = 1;
					}
				} else if (currentUnit[35] == 1) {
					GameView.wakeThread(unitScripts[unitIdx], 149);
					currentUnit[35] = 0;
				}

				// Pobyt alebo pohyb jednotky
				if (currentUnit[21] == 1 && currentUnit[27] == 1) {
					// Velocity times stepMs * 16, then >> 14, moves speed * stepMs / 1024 world
					// units per sub-step.
					unitVectors[unitIdx][5] += unitVectors[unitIdx][3] * stepScale;
					unitVectors[unitIdx][6] += unitVectors[unitIdx][4] * stepScale;
					int newX = unitVectors[unitIdx][5] >> 14;
					int newY = unitVectors[unitIdx][6] >> 14;
					// Arrival means the step crossed the goal's x or y from either side or landed
					// exactly on it; 145 fires each time, and only a unit with [48] set snaps to
					// the goal and stops.
					if (currentUnit[33] < currentUnit[31] && newX >= currentUnit[31] || currentUnit[34] < currentUnit[32] && newY >= currentUnit[32]
							|| newX < currentUnit[31] && currentUnit[33] >= currentUnit[31]
							|| newY < currentUnit[32] && currentUnit[34] >= currentUnit[32]
							|| newX == currentUnit[31] && newY == currentUnit[32]) {
						if (currentUnit[48] == 1) {
							newX = currentUnit[31];
							newY = currentUnit[32];
							currentUnit[27] = 0;
						}

						GameView.wakeThread(unitScripts[unitIdx], 145);
					}

					// While the player is within the type's nearbyRange the unit holds its
					// position.
					if (absDist < unitType.nearbyRange) {
						newX = currentUnit[7];
						newY = currentUnit[8];
					}

					// Leaving the map cancels the step and fires 146; inside the map a wall tile
					// fires 146 once when bit 2 (opcode 91) is set, and the unit still moves
					// there.
					if (newX >= 0 && newX < mapCols && newY >= 0 && newY < mapRows) {
						if ((currentUnit[46] & 2) != 0 && wallGrid[newY >> 6][newX >> 6] != 0) {
							GameView.wakeThread(unitScripts[unitIdx], 146);
							currentUnit[46] ^= 2;
						}
					} else {
						newX = currentUnit[7];
						newY = currentUnit[8];
						GameView.wakeThread(unitScripts[unitIdx], 146);
						currentUnit[46] ^= 2;
					}

					// With bit 4 (opcode 92) set, another solid unit inside the square of
					// half-side [36] cancels the step and fires 147 once.
					if ((currentUnit[46] & 4) != 0) {
						for (int otherIndex = 0; otherIndex < unitStateCount; otherIndex++) {
							short[] ss = unitStates[otherIndex];
							if (ss[0] != -1 && ss[1] != currentUnit[1] && unitTypeByIndex[ss[1]].solid && Math.abs(ss[7] - newX) <= currentUnit[36]
									&& Math.abs(ss[8] - newY) <= currentUnit[36]) {
								newX = currentUnit[7];
								newY = currentUnit[8];
								GameView.wakeThread(unitScripts[unitIdx], 147);
								currentUnit[46] ^= 4;
								break;
							}
						}
					}

					setTargetPosition(newX, newY);
				}

				// Bits 0x20 and 0x40 are one-shot: below distance [44] the script gets 150, or a
				// unit without a script attaches its deferred script [47] once; above [45] it gets
				// 151.
				if ((currentUnit[46] & 0x20) != 0 && currentUnit[13] < currentUnit[44]) {
					if (unitScripts[unitIdx] != null) {
						GameView.wakeThread(unitScripts[unitIdx], 150);
					} else if (currentUnit[47] != 0) {
						attachScript(currentUnit[47]);
						currentUnit[47] = 0;
					}

					currentUnit[46] ^= 0x20;
				}

				if ((currentUnit[46] & 0x40) != 0 && currentUnit[13] > currentUnit[45]) {
					GameView.wakeThread(unitScripts[unitIdx], 151);
					currentUnit[46] ^= 0x40;
				}
			}
		}

		// One slice of the unit's script runs per update; a script that reached state 2 is
		// released.
		if (unitScripts[unitIdx] != null) {
			GameView.runScript(unitScripts[unitIdx]);
			if (unitScripts[unitIdx][1] == 2) {
				unitScripts[unitIdx] = null;
			}
		}

		return true;
	}

	// Script jednotky
	public static boolean handleScript(int[] is, int opcode) {
		// Executes one unit opcode for currentUnit with its arguments already in
		// GameView.scriptArgs; returns false for any opcode not listed and true otherwise.
		int targetX = 0;
		int targetY = 0;
		short unitIdx = currentUnit[1];
		TileMap unitType = unitTypeByIndex[unitIdx];
		switch (opcode) {
		case 18:
			notifyUnitScript(GameView.scriptArgs[0], is);
			break;

		case 64:
			setUnitProperty(GameView.scriptArgs[0], GameView.scriptArgs[1]);
			break;

		case 65:
			is[22 + GameView.scriptArgs[1]] = getUnitProperty(GameView.scriptArgs[0]);
			break;

		case 75:
		{
			short positionMode = GameView.scriptArgs[0];
			short offsetX = GameView.scriptArgs[1];
			short offsetY = GameView.scriptArgs[2];
			currentUnit[28] = GameView.scriptArgs[3];
			// Target by positionMode: 0 absolute tile centre, 1 tile offset from the current tile,
			// 2 tile offset from the start position, 3 absolute units, 4 and 5 unit offsets from
			// the current and start positions. Mode 1 with offset (1, 0) at (100, 40) targets
			// (160, 32).
			switch (positionMode) {
			case 0:
				targetX = offsetX * 64 + 32;
				targetY = offsetY * 64 + 32;
				break;

			case 1:
				targetX = (offsetX + (currentUnit[7] >> 6)) * 64 + 32;
				targetY = (offsetY + (currentUnit[8] >> 6)) * 64 + 32;
				break;

			case 2:
				targetX = currentUnit[29] + offsetX * 64;
				targetY = currentUnit[30] + offsetY * 64;
				break;

			case 3:
				targetX = offsetX;
				targetY = offsetY;
				break;

			case 4:
				targetX = currentUnit[7] + offsetX;
				targetY = currentUnit[8] + offsetY;
				break;

			case 5:
				targetX = currentUnit[29] + offsetX;
				targetY = currentUnit[30] + offsetY;
				break;

			default:
				break;
			}

			// Speed 0 teleports without starting motion.
			if (currentUnit[28] == 0) {
				currentUnit[7] = (short) targetX;
				currentUnit[8] = (short) targetY;
				break;
			}

			setGoal(targetX, targetY, GameView.scriptArgs[4] == 1);
			computeGoalHeading();
			break;
		}

		case 76:
			currentUnit[28] = GameView.scriptArgs[1];
			// Degrees to angle steps: 90 with angleSteps 1440 becomes 360.
			currentUnit[10] = (short) (GameView.scriptArgs[0] * angleSteps / 360);
			stepUnitMove(GameView.scriptArgs[2]);
			break;

		case 77:
			currentUnit[7] = currentUnit[33];
			currentUnit[8] = currentUnit[34];
			break;

		case 78:
			// Animation period [38], counting mode [39] and one-shot flag [40]; a one-shot
			// animation also enables event 154 at its end.
			currentUnit[38] = GameView.scriptArgs[0];
			currentUnit[39] = (byte) GameView.scriptArgs[1];
			currentUnit[40] = GameView.scriptArgs[2];
			if (GameView.scriptArgs[2] != 0) {
				currentUnit[46] |= 0x200;
			}

			if (currentUnit[39] == 0) {
				unitTimers[unitIdx][2] = 0L;
			} else {
				unitTimers[unitIdx][2] = System.currentTimeMillis() - GameView.startTime + currentUnit[38];
			}

			currentUnit[41] = 0;
			currentUnit[37] = 1;
			break;

		case 79:
			setUnitFrame(GameView.scriptArgs[0], 0, 0);
			break;

		case 80:
			currentUnit[27] = 0;
			break;

		case 81:
			currentUnit[27] = 1;
			break;

		case 84:
			currentUnit[28] = GameView.scriptArgs[0];
			setGoal(posX, posY, true);
			computeGoalHeading();
			break;

		case 85:
			is[27] = currentUnit[13];
			break;

		case 86:
			currentUnit[2] |= 4;
			break;

		case 87:
			currentUnit[2] |= 2;
			break;

		case 88:
			currentUnit[0] = -1;
			break;

		case 89:
			currentUnit[44] = GameView.scriptArgs[0];
			currentUnit[47] = GameView.scriptArgs[2];
			currentUnit[46] |= 0x20;
			break;

		case 90:
			currentUnit[45] = GameView.scriptArgs[0];
			currentUnit[46] |= 0x40;
			break;

		case 91:
			currentUnit[46] |= 2;
			break;

		case 92:
			currentUnit[36] = GameView.scriptArgs[0];
			currentUnit[46] |= 4;
			break;

		case 93:
			currentUnit[46] |= 8;
			break;

		case 94:
			currentUnit[46] |= 0x10;
			break;

		case 95:
			if (GameView.scriptArgs[0] == 0) {
				GameView.useAmmo(unitType.damage);
				break;
			}

			// hit chance falls off with distance
			if (hasLineOfSight(currentUnit[7], currentUnit[8], posX, posY) && currentUnit[13] <= unitType.visibilityRange) {
				// Hit chance falls linearly from nearHitChance to farHitChance over
				// visibilityRange: near 90, far 30, range 512 at depth 256 gives 60, and the roll
				// |nextInt() % 100| lies in 0..99.
				int chanceRange = unitType.nearHitChance - unitType.farHitChance;
				int chance = unitType.nearHitChance - chanceRange * currentUnit[12] / unitType.visibilityRange;
				if (Math.abs(random.nextInt() % 100) <= chance) {
					GameView.useAmmo(unitType.damage);
				}
			}
			break;

		case 97:
			break;

		case 98:
		{
			// scriptArgs[2] 2 skips other units, 0 stops after the first unit hit, anything else
			// hits every targetable unit inside the square of half-side radius.
			short radius = GameView.scriptArgs[0];
			short damage = GameView.scriptArgs[1];
			if (GameView.scriptArgs[2] != 2) {
				for (int otherIndex = 0; otherIndex < unitStateCount; otherIndex++) {
					short[] ss = unitStates[otherIndex];
					if (ss != null && ss[0] != -1 && ss[1] != currentUnit[1] && unitTypeByIndex[ss[1]].targetable
							&& Math.abs(ss[7] - currentUnit[7]) <= radius && Math.abs(ss[8] - currentUnit[8]) <= radius) {
						// currentUnit is swapped so notifyUnitScript reaches the damaged unit's
						// script with 134, and 135 when its health drops to zero or below.
						short[] savedUnit = currentUnit;
						currentUnit = ss;
						ss[6] -= damage;
						notifyUnitScript(134, null);
						if (ss[6] <= 0) {
							notifyUnitScript(135, null);
						}

						currentUnit = savedUnit;
						if (GameView.scriptArgs[2] == 0) {
							break;
						}
					}
				}
			}

			// Player damage falls off linearly: damage 50 with radius 128 at distance 64 gives 50
			// * 64 / 128 = 25.
			if (unitType.damagesPlayer && currentUnit[13] <= radius) {
				GameView.useAmmo(damage * (radius - currentUnit[13]) / radius);
			}
			break;
		}

		case 99:
			// A zero argument clears the flag.
			if (GameView.scriptArgs[0] == 0) {
				currentUnit[46] &= ~0x80;
			} else {
				currentUnit[46] |= 0x80;
			}

			if (GameView.scriptArgs[1] == 0) {
				currentUnit[46] &= ~0x100;
				break;
			}

			currentUnit[46] |= 0x100;
			break;

		case 101:
			moveToward(GameView.scriptArgs[0], GameView.scriptArgs[1], GameView.scriptArgs[2], is, GameView.scriptArgs[3]);
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * Ids 95, 111 and 114 act on the unit array; every other id is passed to the unit's type.
	 */
	public static void setUnitProperty(int propId, short value) {
		switch (propId) {
		case 95:
			currentUnit[21] = value;
			break;

		case 111:
			currentUnit[26] = value;
			break;

		case 114:
			setUnitScale(value);
			break;

		default:
			unitTypeByIndex[currentUnit[1]].setProperty(propId, value);
			break;
		}
	}

	/**
	 * The listed ids read per-unit state, 113 testing line of sight to the player; any other id is
	 * answered by the unit's type.
	 */
	public static int getUnitProperty(int propId) {
		switch (propId) {
		case 102:
			return currentUnit[6];

		case 107:
			return currentUnit[22];

		case 108:
			return currentUnit[13];

		case 113:
			return hasLineOfSight(currentUnit[7], currentUnit[8], posX, posY) ? 1 : 0;

		case 116:
			return currentUnit[7];

		case 117:
			return currentUnit[8];

		case 118:
			return currentUnit[29];

		case 119:
			return currentUnit[30];

		default:
			return unitTypeByIndex[currentUnit[1]].getProperty(propId);
		}
	}

	/**
	 * Wakes the unit's script with eventId only when it has one that hasn't reached state 2.
	 */
	public static void notifyUnitScript(int eventId, int[] is) {
		short unitIdx = currentUnit[1];
		if (unitScripts[unitIdx] != null && unitScripts[unitIdx][1] != 2) {
			GameView.wakeThread(unitScripts[unitIdx], eventId);
		}
	}

	// steps one tile toward the target, picking the free side closest to it
	public static void moveToward(int x, int y, int speed, int[] is, int option) {
		// Side costs are 9999 for walls and map edges plus the signed tile offset towards the
		// target, and the cheapest side wins, vertical on ties. A unit at tile (5, 5) aiming at
		// (2, 4) gets up -1, down 1, +x 3, -x -3, so it heads for tile (4, 5) at (288, 352).
		currentUnit[28] = (short) speed;
		int[] sideCost = new int[4];
		int cellX = currentUnit[7] >> 6;
		int cellY = currentUnit[8] >> 6;
		sideCost[0] = 0;
		if (cellY == 0) {
			sideCost[0] = 9999;
		} else if (wallGrid[cellY - 1][cellX] != 0) {
			sideCost[0] = 9999;
		}

		sideCost[2] = 0;
		if (cellY == mapHeightTiles - 1) {
			sideCost[2] = 9999;
		} else if (wallGrid[cellY + 1][cellX] != 0) {
			sideCost[2] = 9999;
		}

		sideCost[3] = 0;
		if (cellX == 0) {
			sideCost[3] = 9999;
		} else if (wallGrid[cellY][cellX - 1] != 0) {
			sideCost[3] = 9999;
		}

		sideCost[1] = 0;
		if (cellX == mapWidthTiles - 1) {
			sideCost[1] = 9999;
		} else if (wallGrid[cellY][cellX + 1] != 0) {
			sideCost[1] = 9999;
		}

		int targetCellX = x >> 6;
		int targetCellY = y >> 6;
		int diffX = cellX - targetCellX;
		int diffY = cellY - targetCellY;
		sideCost[0] -= diffY;
		sideCost[2] += diffY;
		sideCost[1] += diffX;
		sideCost[3] -= diffX;
		int bestHorizontal = sideCost[3] < sideCost[1] ? sideCost[3] : sideCost[1];
		int bestVertical = sideCost[0] < sideCost[2] ? sideCost[0] : sideCost[2];
		int nextX = cellX;
		int nextY = cellY;
		// A unit already in the target tile with all sides free sees equal costs and steps one
		// tile towards larger y.
		if (bestHorizontal < bestVertical) {
			nextX += sideCost[1] < sideCost[3] ? 1 : -1;
		} else {
			nextY += sideCost[0] < sideCost[2] ? -1 : 1;
		}

		setGoal((nextX << 6) + 32, (nextY << 6) + 32, true);
		computeGoalHeading();
	}

	/**
	 * Registers texture s2: s1, s3, s4, s6 and s7 fill spriteInfo slots 0 to 4, where the
	 * renderers read width from 1, height from 2, x start from 3 and row base from 4; b1 and b2
	 * select the GameView tables and palette, and the mirror flag starts at 0.
	 */
	public static void setTileData(short s1, short s2, short s3, short s4, byte b1, byte b2, short s5, int i1, short s6, short s7) {
		World.spriteInfo[s2][0] = s1;
		World.spriteInfo[s2][1] = s3;
		World.spriteInfo[s2][2] = s4;
		World.spriteInfo[s2][3] = s6;
		World.spriteInfo[s2][4] = s7;
		World.spriteRefs[s2][0] = b1;
		World.spriteRefs[s2][1] = b2;
		World.spriteRefs[s2][2] = 0;
		World.spriteRefs[s2][3] = 0;
		World.spriteColorKey[s2] = i1;
	}
}
