/*
 * Runs a grid raycaster and the units that move on it, keeping all shared state in static fields.
 * setupView sizes the view and builds the sine, tangent and inverse-sine tables and the per-column
 * and frame buffers; resetState starts the pause-adjusted clock, and both must run before a frame
 * can be drawn. Each updateTick turns and moves the player with wall and unit collision and runs
 * updateUnit for every enabled unit. When anything changed it calls computeVisibility, which casts
 * one ray per column, fills the column arrays, marks seen tiles and builds a far-to-near sprite
 * list. renderDoubled or renderFullRes then paints background, walls and sprites into frameBuffer
 * and hands it to DirectGraphics.drawPixels, while unit methods act on the row in currentUnit,
 * which callers set first.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

/**
 * Nearly all state is static and shared by every caller; only slotIndex and flags belong to an
 * instance.
 */
public class Battlefield {

    // Most positions and angles are fixed point with this many fraction bits.
    public static final int ROTSHIFT = 14;

    public static int tickCount = 0;

    public int slotIndex = 0;

    public int flags = 0;

    /**
     * View modes for setupView's vmode. RAYCASTER_VERTICAL traces every buffer column and writes
     * heights to rayHeights; RAYCASTER_HORIZONTAL traces half the columns, uses farScale and
     * interpolates into columnHeights; RAYCASTER_UPDATE traces half the columns and leaves
     * rayHeights as they were.
     */
    public static final int RAYCASTER_HORIZONTAL = 1;
    public static final int RAYCASTER_UPDATE = 2;
    public static final int RAYCASTER_VERTICAL = 0;
    
    public static int  	 mode;
    public static int    lastSize;
    /**
     * setupView sets this to 2^34, which is one tile (64 << 14) times 16384, so distanceScale /
     * tan gives a ray's x advance per tile of y in 14-bit fixed point.
     */
    public static long   distanceScale;
    public static int    fovDegrees;
    /**
     * Number of traced rays and frame columns; in the two doubled modes this is half of
     * bufferWidth.
     */
    public static int    screenWidth;
    public static int    bufferWidth;
    public static int    centerX;
    /**
     * viewHeight and centerY follow the traced resolution, while halfHeight is always half the
     * buffer height and serves as the horizon for wall spans in both renderers.
     */
    public static int    viewHeight;
    public static int    bufferHeight;
    public static int    halfHeight;
    public static int    centerY;
    /**
     * Projection factor in 14-bit fixed point derived from centerX; nearScale, farScale and the
     * size values setFrame and setScale store in unitMotion are all multiples of it.
     */
    public static int    angleScale;
    /**
     * Angle steps in a full turn; the sine, inverse-sine and tangent tables hold angleSteps + 1
     * entries, and headings, unit facings and bearings are indexes into them.
     */
    public static int    angleSteps;
    /**
     * A full turn in 14-bit fixed point; headingFixed wraps at this value.
     */
    public static int    fullCircle;
    public static int    quarterTurn;
    public static int    halfQuarter;
    public static int    halfTurn;
    /**
     * Half a turn in 14-bit fixed point; an about-face ends once turnProgress reaches it.
     */
    public static int    turnLimit;
    public static int    threeQuarterTurn;
    public static int    totalAngles;
    public static int    viewWidthCopy;
    /**
     * Half of screenWidth; rays run from sampleRange - 1 down to -sampleRange, which is
     * screenWidth rays.
     */
    public static int    sampleRange;
    public static int    probeDistance;
    public static int    maxViewDistance;
    public static int    wallMargin;
    /**
     * Units nearer than this are not projected as sprites, and the player's movement is checked
     * only against units nearer than minHitRadius + 40.
     */
    public static int    minHitRadius;
    /**
     * Sprites whose angular offset from the heading is nearRadius steps or more either side are
     * not projected.
     */
    public static int    nearRadius;
    public static int    farRadius;
    /**
     * Sprites farther than this many world units are neither sorted nor drawn.
     */
    public static int    maxSightDistance;
    public static int[]   tanTable;
    /**
     * Sine of each angle step scaled by 16384; cosOf reads it a quarter turn on to give the
     * cosine.
     */
    public static short[] sinTableShort;
    /**
     * Holds 2^28 divided by the sine entry, or 2^28 where the sine is zero; multiplying a 14-bit y
     * span by it and shifting by 14 gives the length along the ray.
     */
    public static int[]   invSinTable;
    /**
     * A column's wall height is nearScale divided by its 14-bit corrected distance.
     */
    public static int    nearScale;
    public static int    farScale;
    /**
     * Shifts each wall span down by projectionScale / 64 of its height and enters every unit's
     * vertical offset in setScale.
     */
    public static int    projectionScale;
    /**
     * playerX and playerY are world units, 64 per tile; playerXFixed and playerYFixed hold the
     * same position in 14-bit fixed point, and updateTick writes the four together.
     */
    public static int    playerX;
    public static int    playerY;
    public static int    playerXFixed;
    public static int    playerYFixed;
    /**
     * Heading as an angle step in 0..angleSteps-1; headingFixed is the same angle in 14-bit fixed
     * point, and updateTick derives heading from it.
     */
    public static int    heading;
    public static int    headingFixed;
    /**
     * About-face target in 14-bit fixed point, set by startTurnAround.
     */
    public static int    targetHeading;
    public static int    turnProgress;
    /**
     * Pause-adjusted time in milliseconds at which an about-face is cut short.
     */
    public static long   turnDeadline;
    public static int    turnSpeedValue;
    /**
     * turnSpeedValue << 14; a tick adds turnRate * dtMs >> 10, so turnSpeedValue is angle steps
     * per 1024 ms, and speed 180 over 512 ms turns 90 steps.
     */
    public static int    turnRate;
    public static int    speedScale;
    /**
     * Sine-table cosine and sine of the heading times speedScale, refreshed by updateVelocity;
     * updateTick multiplies them by the step time.
     */
    public static int    velocityX;
    public static int    velocityY;
    /**
     * Fixed multiplier for the sideways step built by setStrafe.
     */
    public static int  	 strafeSpeed  = 60;
    public static int    velocityStepX;
    public static int    velocityStepY;
    public static boolean movingForward;
    public static boolean movingBackward;
    public static boolean turnPositiveFlag;
    public static boolean turnNegativeFlag;
    public static boolean turning;
    public static boolean strafing;
    /**
     * Per tile id: [0] flags, where -1 keeps a sprite from drawing, [1] width and [2] height in
     * texels, and [3] and [4] the texel origin in the image; filled by defineTile.
     */
    public static short[][] tileTable;
    /**
     * Per tile id: [0] the image in GameScreen's tile arrays, [1] the palette within it, and [2]
     * set to 1 to draw a sprite mirrored.
     */
    public static byte[][]  tileTextureIndex;
    /**
     * Per tile id, the palette colour that is drawn as transparent.
     */
    public static short[]   tileKey;
    public static int    tileCount;
    /**
     * mapCols and mapRows count tiles and index wallMap; mapWidth and mapHeight bound unit
     * positions in world units in setPosition and updateUnit.
     */
    public static int    mapCols;
    public static int    mapWidth;
    public static int    mapRows;
    public static int    mapHeight;
    /**
     * Indexed [row][column]; 0 is open floor, and any other value blocks movement and sight and
     * picks a row of wallTileIds.
     */
    public static byte[][] wallMap;
    public static short[] colorMasks;
    public static short   colorMask;
    /**
     * Wall height per ray, written by computeVisibility in RAYCASTER_VERTICAL and
     * RAYCASTER_HORIZONTAL and read per column by renderFullRes.
     */
    public static short[] rayHeights;
    /**
     * Interpolated wall heights per buffer column, allocated only in RAYCASTER_HORIZONTAL;
     * renderDoubled reads pairs of them.
     */
    public static short[] columnHeights;
    /**
     * Per ray: the wall tile id that was hit, its texel column, its fish-eye corrected distance in
     * 14-bit fixed point, and a key naming the face.
     */
    public static short[] columnTile;
    public static byte[]  columnOffsetBytes;
    public static int[]   columnDistance;
    /**
     * Packs the hit tile as column << 7 | row, plus 0x8000 for a vertical grid line, so runs of
     * equal keys mark one wall face.
     */
    public static short[] columnKey;
    public static int    columnCount;
    /**
     * Row-major bufferWidth * bufferHeight pixels, drawn by the renderers and passed whole to
     * drawPixels.
     */
    public static short[] frameBuffer;
    /**
     * Column-major background, backgroundColumnHeight entries per column, that shows wherever no
     * wall or opaque texel covers a pixel.
     */
    public static short[] backgroundBuffer;
    public static int 	 backgroundIndex;
    /**
     * rowStride is one buffer row and rowStride2 two rows, used to step down a column.
     */
    public static int    rowStride;
    public static int    rowStride2;
    public static int    backgroundColumnCount;
    public static int    backgroundColumnHeight;
    public static boolean initialized = false;
    /**
     * Indexed [wall value][side]: sides 0 and 2 are faces hit on horizontal grid lines, 1 and 3
     * faces hit on vertical ones.
     */
    public static short[][] wallTileIds;
    public static int  spriteLimit ;
    public static TileMap[] unitTemplates;
    /**
     * The unit row that registerUnit, commitUnit, setFrame, setPosition, planRoute, stepMovement,
     * updateUnit and handleCommand read and write; it must point at a unitTable row first.
     */
    public static short[] currentUnit;
    /**
     * One short row per slot: [0] id, -1 when free, [1] slot, [2] bit 1 enabled, [6] health, [7]
     * and [8] position, [10] facing, [12] depth, [13] distance to the player, [17] to [20] screen
     * box, [21] active, [27] moving, [28] speed, [31] and [32] goal, and [46] event flags.
     */
    public static short[][]  unitTable;
    /**
     * Per slot: [0] vertical offset factor, [1] and [2] width and height factors, [3] and [4]
     * velocity, and [5] and [6] position in 14-bit fixed point.
     */
    public static int[][]    unitMotion;
    /**
     * Per slot: [0] depth in 14-bit fixed point for occlusion, [1] time of the last update, and
     * [2] an animation counter or deadline.
     */
    public static long[][]   unitTimers;
    /**
     * References to unitTable rows of the sprites projected this frame, kept from far to near; it
     * needs room for one more than spriteCount during an insert.
     */
    public static short[][] sortedSprites;
    /**
     * Per slot, the TileMap whose solid, visible, targetable, fullDetail, range and damage fields
     * shape the unit's behaviour.
     */
    public static TileMap[] unitObjects;
    /**
     * Per slot, the tile id of the current frame; -1 keeps the unit from being projected.
     */
    public static short[]   unitSpriteIds;
    /**
     * Per slot, the script runtime entry or null; an entry whose [1] is 2 after a run is dropped.
     */
    public static int[][]   unitHandles;
    /**
     * One long per map row with bit c set when a ray crossed open tile c, so a row holds flags for
     * up to 64 columns.
     */
    public static long[]    visibilityRows;
    /**
     * One past the highest slot handed out by findFreeSlot; all unit loops stop here.
     */
    public static int    unitCount;
    public static int    spriteCount;
    public static long   renderTimeMs = 0L;
    public static int    frameIndex = 0;
    /**
     * Half-width in columns of the strip around centerX where computeVisibility looks for
     * nearestSprite.
     */
    public static int    spriteRange = 10;
    /**
     * The nearest targetable sprite over the centre strip, or null when there is none.
     */
    public static short[] nearestSprite;
    public static int  maxSpriteRadius;
    public static Random  randomSource;
    public static long   lastTickTime;
    /**
     * Set by computeVisibility and cleared by resetState; both renderers draw nothing while it is
     * false.
     */
    public static boolean frameReady;
    public static boolean  drawnFlag = false;

    /**
     * Must run before any frame is drawn: it sets initialized, which both renderers test. It also
     * makes them wait for a fresh computeVisibility and starts the tick clock, which everywhere
     * subtracts GameScreen.pauseTotalMs so paused time is not counted.
     */
    public static void resetState() {
        initialized = true;
        frameReady = false;
        lastTickTime = System.currentTimeMillis() - GameScreen.pauseTotalMs;
        movingForward = false;
        movingBackward = false;
        strafing = false;
        turnPositiveFlag = false;
        turnNegativeFlag = false;
        randomSource = new Random(System.currentTimeMillis());
    }

    /**
     * Returns the first slot whose [0] is -1, or -1 when all are taken, and raises unitCount to
     * cover it; with slots 0 to 2 taken and unitCount 3, it returns 3 and unitCount becomes 4.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < unitTable.length; i++) {
            if (unitTable[i][0] == -1) {
                if (i >= unitCount) {
                    unitCount = i + 1;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Advances one frame of player turning and movement and of unit updates, then refreshes the
     * view only if something changed; it always returns true.
     */
    public static boolean updateTick() {
        boolean rotated = false;
        boolean moved = false;
        boolean unitMoved = false;
        long now = System.currentTimeMillis() - GameScreen.pauseTotalMs;
        // Elapsed pause-adjusted time since the previous tick, which drives turning and movement.
        int dtMs = (int)(now - lastTickTime);
        lastTickTime = now;

        // Explicit turning takes precedence, positive over negative; an about-face advances only
        // while neither flag is set.
        if (turnPositiveFlag)
        {
            headingFixed += turnRate * dtMs >> 10;
            rotated = true;
        } else
        if (turnNegativeFlag)
        {
            headingFixed -= turnRate * dtMs >> 10;
            rotated = true;
        } else
        if (turning)
        {
            // An about-face started by startTurnAround turns in the negative direction until half a
            // turn is covered or the deadline passes. It then snaps to targetHeading and zeroes
            // the speed.
            headingFixed -= turnRate * dtMs >> 10;
            // turnProgress counts the about-face in 14-bit fixed point so it can be compared with
            // turnLimit.
            turnProgress += turnRate * dtMs >> 10;
            if (turnProgress >= turnLimit || now > turnDeadline)
            {
                headingFixed = targetHeading;
                turning = false;
                setTurnSpeed(0);
            }
            rotated = true;
        }
        // Long frames are split into sub-steps of at most 256 ms.
        int steps = 1;
        // With dtMs 600 the count is 600 >> 8 = 2, raised to 3 because 512 < 600, so each sub-step
        // covers 200 ms.
        int stepMs = dtMs;
        int i;
        if (dtMs >= 256) {
            i = dtMs >> 8;
            if (i * 256 < dtMs) {
                i++;
            }
            if (i == 0) {
                i = 1;
            }
            steps = i;
            stepMs = dtMs / steps;
        }
        // stepMs * 16: a 200 ms step gives 3200, and velocity * stepScale >> 14 becomes the
        // distance moved in 14-bit units.
        long stepScale = stepMs * 16384 >> 10;

        long newGX = 0L;
        long newGY = 0L;
        int j;
        for (j = 0; j < steps; j++) {
            // Each sub-step starts unmoved; with no movement key held the loop ends at once.
            moved = false;
            newGX = 0L;
            newGY = 0L;

            // The blocks overwrite one another, so strafing wins over movingBackward, which wins
            // over movingForward. movingForward moves along the heading as (cos, -sin);
            // movingBackward moves the opposite way.
            if (movingForward) {
                newGX = velocityX * stepScale;
                newGY = -velocityY * stepScale;
                moved = true;
            }

            if (movingBackward) {
                newGX = -velocityX * stepScale;
                newGY = velocityY * stepScale;
                moved = true;
            }

            if (strafing) {
                newGX = velocityStepX * stepScale;
                newGY = velocityStepY * stepScale;
                moved = true;
            }

            if (!moved) {
                break;
            }

            // newGX is in 28-bit fixed point; >> 14 gives a move in the 14-bit units of
            // playerXFixed.
            int moveGX = (int)(newGX >> 14);
            int moveGY = (int)(newGY >> 14);
            int px = 0;
            int py = 0;
            // An axis that does not move keeps the current position, because dx, mx, dy and my
            // start from it.
            int dx = playerX;
            int mx = playerXFixed;
            int dy = playerY;
            int my = playerYFixed;

            if (moveGX != 0) {
                px = 0;
                py = 0;
                mx = playerXFixed + moveGX;
                // Looks probeDistance (10 world units) ahead in the direction of travel; >> 20 turns
                // a 14-bit position into a tile index.
                px = mx + (moveGX > 0 ? probeDistance : -probeDistance) >> 20;
                // Walls are tested only when the probe point crosses into another tile column;
                // moving within a tile needs no lookup.
                if (px != playerXFixed >> 20) {
                    py = playerYFixed >> 20;
                    // Keeps the probed row inside wallMap and the probed column below mapCols
                    // before the lookup.
                    if (px >= mapCols) {
                        px = mapCols - 1;
                    }
                    if (py < 0) {
                        py = 0;
                    }
                    if (py >= mapRows) {
                        py = mapRows - 1;
                    }
                    if (wallMap[py][px] != 0) {
                        if (moveGX > 0) {
                            // Stops wallMargin plus one unit short of the wall's near edge: for
                            // wall column 3 that is 192 - 5 - 1 = 186 world units.
                            mx = (px << 20) - wallMargin - 16384;
                        } else {
                            // (px + 1) << 20 is the far edge of the wall tile, so moving west
                            // stops wallMargin beyond it.
                            mx = (px + 1 << 20) + wallMargin;
                        }
                    }
                }
                dx = mx >> 14;
            }

            // The y axis is tested on its own against the unchanged x tile, so a blocked x move
            // still lets the player slide along the wall in y.
            if (moveGY != 0) {
                px = 0;
                py = 0;
                my = playerYFixed + moveGY;
                py = my + (moveGY > 0 ? probeDistance : -probeDistance) >> 20;
                if (py != playerYFixed >> 20) {
                    px = playerXFixed >> 20;
                    if (py >= mapRows) {
                        py = mapRows - 1;
                    }
                    if (px < 0) {
                        px = 0;
                    }
                    if (px >= mapCols) {
                        px = mapCols - 1;
                    }
                    if (wallMap[py][px] != 0) {
                        if (moveGY > 0) {
                            my = (py << 20) - wallMargin - 16384;
                        } else {
                            my = (py + 1 << 20) + wallMargin;
                        }
                    }
                }
                dy = my >> 14;
            }

            // The step is dropped when it leaves the player no farther from a close enabled unit
            // than its last distance u[13]. The player can back away but not approach. Setting i =
            // unitCount ends the scan.
            for (i = 0; i < unitCount; i++) {
                if (unitTable[i][0] != -1 && (unitTable[i][2] & 1) != 0 && unitObjects[i].solid && unitTable[i][13] < minHitRadius + 40)
                {
                    if (distance(unitTable[i][7] - dx, unitTable[i][8] - dy) <= unitTable[i][13]) {
                        i = unitCount;
                        moved = false;
                    }
                }
            }

            // Position fields are written only after both axes and the unit check, so a rejected
            // step leaves all four unchanged.
            if (moved) {
                playerX = dx;
                playerXFixed = mx;
                playerY = dy;
                playerYFixed = my;
            }
        }

        // Wraps headingFixed into 0..fullCircle-1; -5 << 14 becomes fullCircle - (5 << 14), and
        // heading becomes angleSteps - 5.
        if (rotated) {
            if (headingFixed < 0) {
                headingFixed = fullCircle + headingFixed;
            } else if (headingFixed >= fullCircle) {
                headingFixed = Math.abs(headingFixed % fullCircle);
            }
            heading = headingFixed >> 14;
            updateVelocity();
        }

        // currentUnit is pointed at each enabled row before updateUnit, which reads and writes
        // only that row.
        for (i = 0; i < unitCount; i++) {
            if (unitTable[i][0] != -1 && (unitTable[i][2] & 1) != 0) {
                currentUnit = unitTable[i];
                if (updateUnit()) {
                    unitMoved = true;
                }
            }
        }

        // Without a change the column arrays and sprite list from the last computation stay in
        // use.
        if (moved || rotated || unitMoved) {
            computeVisibility();
        }

        return true;
    }
    
    /**
     * Casts one ray per column from the player's position, records the nearer wall hit on a
     * horizontal or a vertical grid line per ray, and marks crossed tiles in visibilityRows. It
     * then projects each active unit onto the screen, sorts the sprites far to near, picks
     * nearestSprite and sets frameReady.
     */
    public static void computeVisibility()
    {
        // east, west, north and south are the neighbouring tiles; xEast is the first unit of the
        // east tile and xWest the last unit of the west tile, both in 14-bit fixed point, so
        // playerX 200 gives 256 << 14 and 191 << 14.
        int east = (playerX >> 6) + 1;
        int xEast = east << 20;
        int west = (playerX >> 6) - 1;
        int xWest = (west + 1 << 6) - 1 << 14;
        int north = (playerY >> 6) - 1;
        int yNorth = (north + 1 << 6) - 1 << 14;
        int south = (playerY >> 6) + 1;
        int ySouth = south << 20;
        frameIndex++;
        columnCount = 0;
        renderTimeMs = System.currentTimeMillis();
        int i;
        // Visibility is rebuilt from scratch on every call.
        for (i = 0; i < mapRows; i++)
        {
            visibilityRows[i] = 0L;
        }

        // The player's own tile is always marked visible.
        visibilityRows[playerY >> 6] |= 1L << (playerX >> 6);
        GameScreen.frameTime = System.currentTimeMillis();
        long xPosPlayer = playerX << 14;
        long yPosPlayer = playerY << 14;
        // One ray per screen column; grid lines are walked separately for rows and columns.
        for (i = sampleRange - 1; i >= -sampleRange; i--)
        {
            // One angle step spans one screen column (angleSteps = 360 * screenWidth / fovDegrees), so
            // ray i is simply heading + i.
            int cx = heading + i;
            // Wraps the ray angle into 0..angleSteps-1.
            if (cx < 0)
                cx = angleSteps + cx;
            else
            if (cx >= angleSteps)
                cx %= angleSteps;
            
            // True for the first half turn, where the ray's y decreases, so horizontal grid lines
            // are walked north; rTest is true where x increases, so vertical lines are walked
            // east.
            boolean eastSide = cx < halfTurn;
            boolean rTest = cx < quarterTurn || cx >= threeQuarterTurn;
            short s = sinTableShort[cx];
            long invSin = invSinTable[cx];
            int tan = tanTable[cx];
            // ar is a quarter turn past the offset i, so raySin is the cosine of the ray's angle
            // from the heading; i = -3 wraps to quarterTurn - 3.
            int ar = i + (i >= 0 ? 0 : angleSteps) + quarterTurn;
            if (ar >= angleSteps) {
                ar -= angleSteps;
            }
            short raySin = sinTableShort[ar];

            int rowTile;
            long yLine;
            long yLineStep;
            int rowStep;
            // Prepares the walk over horizontal grid lines: the first row tile beyond the player's
            // and its edge, stepping one tile of 1 << 20.
            if (eastSide)
            {
                rowTile = north;
                yLine = yNorth;
                yLineStep = -1048576L;
                rowStep = -1;
            } else
            {
                rowTile = south;
                yLine = ySouth;
                yLineStep = 1048576L;
                rowStep = 1;
            }
            long xVal;
            // A ray with tan 0 never meets a horizontal line, so a huge x sends it off the map; a
            // vertical ray keeps the player's x; otherwise x = px + (py - yLine) / tan in fixed
            // point.
            if (tan == 0)
            {
                if (rTest)
                    xVal = 99999999L;
                else
                    xVal = -99999999L;
            } else
            if (Math.abs(tan) == 99999999)
                xVal = xPosPlayer;
            else
                xVal = xPosPlayer + (yPosPlayer - yLine << 14) / tan;
            long xValStep;
            if (tan == 0)
                xValStep = 0L;
            else
                xValStep = Math.abs(distanceScale / tan);
            if (!rTest)
                xValStep = -xValStep;
            int xTile = (int)(xVal >> 14) >> 6;

            int colTile;
            long xLine;
            long xLineStep;
            int colStep;
            if (rTest)
            {
                colTile = east;
                xLine = xEast;
                xLineStep = 1048576L;
                colStep = 1;
            } else
            {
                colTile = west;
                xLine = xWest;
                xLineStep = -1048576L;
                colStep = -1;
            }
            // Mirrors the x setup for vertical grid lines: the crossing y at the first line, with
            // sentinel values for horizontal and vertical rays.
            long yVal;
            if (tan == 0)
                yVal = yPosPlayer;
            else
            if (Math.abs(tan) == 99999999)
            {
                if (eastSide)
                    yVal = -99999999L;
                else
                    yVal = 99999999L;
            } else
            {
                yVal = yPosPlayer + ((xPosPlayer - xLine) * tan >> 14);
            }
            
            long yValStep;
            if (tan == 99999999) yValStep = 99999999L;
            else yValStep = 64 * tan;
            if (rTest) yValStep = -yValStep;
            int yTile = (int)(yVal >> 14) >> 6;

            // Walks horizontal lines until the tile is a wall or leaves the map, marking each open
            // tile crossed; rowTile and xTile end on the blocking tile.
            for (; xTile > -1 && xTile < mapCols && rowTile > -1 && rowTile < mapRows && wallMap[rowTile][xTile] == 0; rowTile += rowStep)
            {
                visibilityRows[rowTile] |= 1L << xTile;
                xVal += xValStep;
                xTile = (int)(xVal >> 20);
                yLine += yLineStep;
            }
            // Walks vertical lines the same way; colTile and yTile end on the blocking tile.
            for (; colTile > -1 && colTile < mapCols && yTile > -1 && yTile < mapRows && wallMap[yTile][colTile] == 0; colTile += colStep)
            {
                visibilityRows[yTile] |= 1L << colTile;
                yVal += yValStep;
                yTile = (int)(yVal >> 20);
                xLine += xLineStep;
            }
            long xDist;
            long yDist;
            // Length along the ray to the horizontal-line hit, from the y span times invSin; a hit
            // off the map gets 99999999 so the other hit wins.
            if (xTile >= 0 && xTile <= mapCols)
            {
                if (s == 0) xDist = Math.abs(xPosPlayer - xVal);
                else xDist = Math.abs((yPosPlayer - yLine) * invSin) >> 14;
            } else xDist = 99999999L;

            if (colTile >= 0 && colTile <= mapCols)
            {
                if (s == 0) yDist = Math.abs(xPosPlayer - xLine);
                else yDist = Math.abs((yPosPlayer - yVal) * invSin) >> 14;
            } else yDist = 99999999L;

            long cDist;
            int dx;
            int dy;
            int wsi;
            // The nearer of the two hits supplies the tile, face, texel column and distance for
            // this column.
            if (xDist < yDist)
            {
                dx = xTile;
                dy = rowTile;
                wsi = eastSide ? 2 : 0;
                columnTile[columnCount] = wallTileIds[wallMap[dy][dx]][wsi];
                
                // Offset of the hit within its tile in world units (0 to 63), then scaled to the
                // texture width: 40 units into a 32-texel tile gives 20.
                columnOffsetBytes[columnCount] = (byte)(xVal - (int)(xVal >> 20 << 20) >> 14);
                columnOffsetBytes[columnCount] = (byte)(columnOffsetBytes[columnCount] * tileTable[columnTile[columnCount]][1] >> 6);
                cDist = xDist;
                // Tile (5, 9) on a horizontal line gives key 5 << 7 | 9 = 649.
                columnKey[columnCount] = (short)(dx << 7 | dy);
                // Mirrors the texel column on the far-facing side so textures keep their
                // orientation: width 32 and offset 20 give 11.
                if (!eastSide)
                    columnOffsetBytes[columnCount] = (byte)(tileTable[columnTile[columnCount]][1] - columnOffsetBytes[columnCount] - 1);
            } else
            {
                dx = colTile;
                dy = yTile;
                wsi = rTest ? 3 : 1;
                columnTile[columnCount] = wallTileIds[wallMap[dy][dx]][wsi];
                columnOffsetBytes[columnCount] = (byte)(yVal - (int)(yVal >> 20 << 20) >> 14);
                columnOffsetBytes[columnCount] = (byte)(columnOffsetBytes[columnCount] * tileTable[columnTile[columnCount]][1] >> 6);
                cDist = yDist;
                columnKey[columnCount] = (short)(dx << 7 | dy | 0x8000);
                if (!rTest)
                    columnOffsetBytes[columnCount] = (byte)(tileTable[columnTile[columnCount]][1] - columnOffsetBytes[columnCount] - 1);
            }

            // Removes the fish-eye distortion.
            long distance = cDist * raySin >> 14;
            // Keeps the height divisions below from dividing by zero.
            if (distance == 0L) distance = 1L;
            columnDistance[columnCount] = (int)distance;
            
            // RAYCASTER_UPDATE leaves rayHeights as it was.
            switch (mode)
            {
                case RAYCASTER_VERTICAL:
                    rayHeights[columnCount] = (short)(nearScale / distance);
                    break;

                case RAYCASTER_HORIZONTAL:
                    // farScale is twice nearScale because renderDoubled measures heights in full
                    // frame rows while the columns are half resolution.
                    rayHeights[columnCount] = (short)(farScale / distance);
                    break;

                default:
                    break;
            }
            columnCount++;
        }

        if (mode == RAYCASTER_HORIZONTAL) {
            // Interpolates the column heights over each run of the same wall face.
            int startIdx = 0;
            // A run closes when the key changes or the last column is reached; its rays map to
            // buffer columns startIdx*2 to endIdx*2+1 and heights are stepped linearly in 14-bit
            // fixed point. Heights 40 and 46 over rays 4 to 6 give 40, 41, 42, 43, 44 and 46 in
            // columns 8 to 13.
            for (int n = 1; n < screenWidth; n++) {
                if (columnKey[startIdx] != columnKey[n] || n == screenWidth - 1) {
                    int endIdx = n - 1;
                    if (n == screenWidth - 1) {
                        endIdx = n;
                    }
                    int x0 = startIdx << 1;
                    int x1 = (endIdx << 1) + 1;
                    int y0 = rayHeights[startIdx] << 14;
                    int y1 = rayHeights[endIdx] << 14;
                    int step = x1 == x0 ? 0 : (y1 - y0) / (x1 - x0);
                    int y = y0;
                    for (int x = x0; x <= x1; x++) {
                        columnHeights[x] = (short)(y >> 14);
                        y += step;
                    }
                    startIdx = n;
                }
            }
        }

        spriteCount = 0;
        for (i = 0; i < unitCount; i++)
        {
            short[] u = unitTable[i];
            // u[22] is cleared for every unit and set again only when the unit is projected.
            unitTable[i][22] = 0;
            // Skips freed, inactive and disabled units.
            if (u[0] == -1 || u[21] == 0 || (unitTable[i][2] & 1) == 0) continue;
            long dpx = u[7] - playerX;
            long dpz = u[8] - playerY;

            // Bearing from the player to the unit; a unit straight below (larger y) lies at
            // threeQuarterTurn because y grows downwards.
            int angle;
            if (dpx == 0L) {
                if (dpz > 0L) angle = threeQuarterTurn;
                else angle = quarterTurn;
            } else {
                int slope = (int)((dpz << 14) / dpx);
                if (dpz == 0L && dpx >= 0L) { angle = 0; }
                else
                if (dpz == 0L && dpx < 0L) { angle = halfTurn; }
                else
                if (dpz < 0L) { angle = halfTurn - angleOf(slope);}
                else
                { angle = angleSteps - angleOf(slope); }
            }
            
            u[11] = (short)angle;

            // Offset of the unit from the heading, wrapped into -halfTurn..halfTurn; one step is
            // one screen column, so the sprite centres on centerX + cs.
            int cs = heading - angle;
            if (cs >= halfTurn)
            {
                cs -= angleSteps;
            }
            else
            {
                if (cs < -halfTurn)
                    cs = angleSteps + cs;
            }

            int ar = (cs < 0 ? angleSteps + cs : cs) + quarterTurn;
            if (ar >= angleSteps)
            {
                ar -= angleSteps;
            }
            short ts = sinTableShort[ar];
            
            // u[13] is the straight distance and u[12] its depth along the view direction:
            // distance 200 at a cosine of one half gives 100.
            u[12] = u[13] = (short)distance(dpx, dpz);
            u[12] = (short)(Math.abs(u[12] * ts) >> 14);
            // Units whose tile no ray reached are skipped when visible is set; units with sprite
            // id -1 always are.
            if (unitSpriteIds[i] == -1 || unitObjects[i].visible && (visibilityRows[u[8] >> 6] & 1L << (u[7] >> 6)) == 0L) continue;
            if (Math.abs(u[13]) < minHitRadius) continue;

            if (cs >= nearRadius || cs <= -nearRadius) continue;

            // Projected width and height in pixels shrink with depth; a unit that rounds to zero
            // in either is skipped.
            int width = unitMotion[i][1] / u[12] >> 14;
            int hwidth = width >> 1;
            if (width == 0) continue; 
            int height = unitMotion[i][2] / u[12] >> 14;
            if (height == 0) continue;
            
            u[17] = (short)(centerX + cs - hwidth);
            u[18] = (short)(centerX + cs + hwidth);
            // The unit's depth in 14-bit fixed point, compared against columnDistance by the
            // renderers for occlusion.
            unitTimers[i][0] = u[12] << 14;
            u[19] = (short)(centerY - height + (unitMotion[i][0] / u[12] >> 14));
            u[20] = (short)(u[19] + height);
            
            // u[22] is set before the distance and screen tests, so updateUnit picks facing frames
            // even for units that are not drawn.
            u[22] = 1;
            if (u[13] > maxSightDistance || u[17] >= screenWidth || u[18] < 0) continue; 
            // Keeps the sprite list sorted from far to near.
            boolean append = true;
            // Inserts before the first entry with smaller depth, shifting the rest up one; equal
            // depths keep arrival order.
            for (int k = 0; k < spriteCount; k++) {
                if (sortedSprites[k][12] < u[12]) {
                    for (int j = spriteCount - 1; j >= k; j--)
                    {
                        sortedSprites[j + 1] = sortedSprites[j];
                    }
                    append = false;
                    sortedSprites[k] = u;
                    break;
                }
                if (!append) break;
            }
            if (append) sortedSprites[spriteCount] = u;
            spriteCount++;
        }
        // Among targetable sprites overlapping the centre strip and no deeper than
        // maxSpriteRadius, the shallowest wins with ties going to the later one, unless the centre
        // wall is nearer.
        nearestSprite = null;
        int minX = centerX - spriteRange;
        int maxX = centerX + spriteRange;
        for (i = 0; i < spriteCount; i++)
        {
            short[] s = sortedSprites[i];
            if (!unitObjects[s[1]].targetable ||
                s[18] < minX ||
                s[17] > maxX ||
                s[12] > maxSpriteRadius)
                continue;
            if (nearestSprite == null || nearestSprite[12] >= s[12])
            {
                if (columnDistance[centerX] >> 14 < s[12])
                    continue;
                nearestSprite = s;
            }
        }
        // frameTime held the start time; it now holds the elapsed time.
        GameScreen.frameTime = System.currentTimeMillis() - GameScreen.frameTime;
        // renderTimeMs also held the start time and now holds the elapsed milliseconds.
        renderTimeMs = System.currentTimeMillis() - renderTimeMs;
        frameReady = true;
    }
    
    // Renders the half-resolution view, each sample covering 2x2 pixels.
    public static void renderDoubled(DirectGraphics dg, int x, int y) {
        short color = 0;
        boolean opaque = true;
        if (!initialized) return;
        if (!frameReady) return;

        // sy and sy2 are the background columns for the left and right pixel of each pair; sy2
        // starts one column ahead.
        int sy = 0;
        int sy2 = backgroundColumnHeight;
        int rx = 0;
        // Ray sc fills buffer columns rx and rx + 1, whose heights come from columnHeights, so
        // this renderer needs setupView's RAYCASTER_HORIZONTAL mode.
        for (int sc = 0; sc < screenWidth; sc++)
        {
            int gapPixels = projectionScale * columnHeights[rx] >> 6;
            short ho = columnHeights[rx];
            // Beyond maxViewDistance no wall is drawn and only background shows.
            if (columnDistance[sc] > maxViewDistance)
                ho = 0;
            // The span is centred on halfHeight and shifted down by gapPixels; ofs counts rows cut
            // off at the top so the texture can skip them.
            int minY = halfHeight - (ho >> 1) + gapPixels;
            int maxY = minY + ho;
            int ofs = 0;
            if (minY < 0)
            {
                ofs = -minY;
                minY = 0;
            }
            if (maxY > bufferHeight)
                maxY = bufferHeight;
            short tc = columnTile[sc];
            byte[] data = GameScreen.tileTexels[tileTextureIndex[tc][0]];
            short[] rd = GameScreen.tilePalettes[tileTextureIndex[tc][0]][tileTextureIndex[tc][1]];
            short[] rlens = GameScreen.tileRowStarts[tileTextureIndex[tc][0]];
            // Texel column: the stored offset clamped to width - 1, plus the tile's x origin.
            int texrdm = columnOffsetBytes[sc];
            if (texrdm >= tileTable[tc][1])
            {
                texrdm = tileTable[tc][1] - 1;
            }
            texrdm = texrdm + tileTable[tc][3];
            short useColor = tileKey[tc];
            short ho2 = columnHeights[rx + 1];
            if (columnDistance[sc] > maxViewDistance)
                ho2 = 0;
            int rdm = halfHeight - (ho2 >> 1) + gapPixels;
            int botbdm = rdm + ho2;
            int ofs2 = 0;
            if (rdm < 0)
            {
                ofs2 = -rdm;
                rdm = 0;
            }
            if (botbdm > bufferHeight)
                botbdm = bufferHeight;
            // ovymin and ovymax are the higher and lower of the two span tops, oxmin and oxmax the
            // higher and lower of the bottoms; between each pair only one of the two pixels is
            // wall.
            int ovymin = minY < rdm ? minY : rdm;
            int ovymax = minY > rdm ? minY : rdm;
            int oxmin = maxY < botbdm ? maxY : botbdm;
            int oxmax = maxY > botbdm ? maxY : botbdm;
            int rCol = 0;
            int pos = rx;
            if (ovymax < 0) rCol = ovymax;
            // Background rows outside the wall span.
            while (true)
            {
                // Fills both pixels with background above the lower top and again from the higher
                // bottom to the buffer end; the edge loops then paint wall over the pixel whose
                // span covers those rows.
                if (rCol == ovymax)
                {
                    rCol = oxmin > ovymax ? oxmin : ovymax;
                    if (rCol >= bufferHeight)
                        break;
                    pos = rowStride * rCol + rx;
                }
                if (rCol >= bufferHeight)
                    break;
                // The background is stored column by column, backgroundColumnHeight entries each. sy
                // and sy2 are the columns for the two halves and wrap to 0 at the end of the buffer.
                frameBuffer[pos] = backgroundBuffer[sy + rCol];
                frameBuffer[pos + 1] = backgroundBuffer[sy2 + rCol];
                rCol++;
                pos += rowStride;
            }

            // Walls are drawn only when both columns have a height.
            if (ho != 0 && ho2 != 0)
            {
                int texIncTop;
                int texStartY;
                // The texture step follows the taller span, skipping its clipped rows: a 64-texel
                // tile over 128 rows steps half a texel per row.
                if (ho > ho2)
                {
                    texIncTop = (tileTable[tc][2] << 14) / ho;
                    texStartY = texIncTop * ofs;
                } else
                {
                    texIncTop = (tileTable[tc][2] << 14) / ho2;
                    texStartY = texIncTop * ofs2;
                }
                int texInc2 = texIncTop << 1;
                int dst = rowStride * ovymin + rx;
                // Top edge rows: each pixel is written only once its own span has begun.
                for (rCol = ovymin; rCol < ovymax; rCol++)
                {
                    color = rd[data[rlens[tileTable[tc][4] + texStartY >> 14] + texrdm] & 0xff];
                    if (color == useColor) color = backgroundBuffer[sy + rCol];
                    if (rCol >= minY) frameBuffer[dst] = color;
                    if (rCol >= rdm) frameBuffer[dst + 1] = color;
                    texStartY += texIncTop;
                    dst += bufferWidth;
                }

                int dst2 = dst + rowStride;
                // The middle rows, where both spans are wall, are drawn two rows at a time with
                // one texel per 2x2 block; the last rows before oxmin go to the edge loop.
                for (rCol = ovymax; rCol < oxmin - 6; rCol += 2)
                {
                    color = rd[data[rlens[tileTable[tc][4] + texStartY >> 14] + texrdm] & 0xff];
                    if (color == useColor) color = backgroundBuffer[sy + rCol];
                    frameBuffer[dst] = color;
                    frameBuffer[dst + 1] = color;
                    frameBuffer[dst2] = color;
                    frameBuffer[dst2 + 1] = color;
                    texStartY += texInc2;
                    dst += rowStride2;
                    dst2 += rowStride2;
                }

                // Bottom edge rows: each pixel is written only while its own span lasts.
                for (; rCol < oxmax; rCol++)
                {
                    color = rd[data[rlens[tileTable[tc][4] + texStartY >> 14] + texrdm] & 0xff];
                    if (color == useColor) color = backgroundBuffer[sy + rCol];
                    if (rCol < maxY) frameBuffer[dst] = color;
                    if (rCol < botbdm) frameBuffer[dst + 1] = color;
                    texStartY += texIncTop;
                    dst += bufferWidth;
                }
            }
            // Advances both background columns and wraps them at the end of the buffer.
            sy += backgroundColumnHeight;
            if (sy >= backgroundBuffer.length) sy = 0;
            sy2 += backgroundColumnHeight;
            if (sy2 >= backgroundBuffer.length) sy2 = 0;
            rx += 2;
        }

        // Sprites are drawn far to near, so nearer ones overwrite farther ones.
        for (int i = 0; i < spriteCount; i++)
        {
            short[] s = sortedSprites[i];
            short un = s[1];
            if (s[21] == 0 || s[13] > maxSightDistance || s[17] >= screenWidth || s[18] < 0)
                continue;
            short ts = unitSpriteIds[un];
            if (tileTable[ts][0] == -1)
                continue;
            byte[] data = GameScreen.tileTexels[tileTextureIndex[ts][0]];
            short[] rd = GameScreen.tilePalettes[tileTextureIndex[ts][0]][tileTextureIndex[ts][1]];
            short[] rlens = GameScreen.tileRowStarts[tileTextureIndex[ts][0]];
            short col = tileKey[ts];
            int effgap;
            // The screen box is in half-resolution rows, so the start offset is doubled; rows
            // clipped at the top advance the texture by bbp.
            if (s[19] <= 0) effgap = 0;
            else effgap = rowStride * s[19] << 1;
            // tex is texels per screen column and texrdm texels per screen row, in 14-bit fixed
            // point: 32 texels over 16 columns gives 2 << 14.
            int tex = (tileTable[ts][1] << 14) / (s[18] - s[17] + 1);
            int texrdm = (tileTable[ts][2] << 14) / (s[20] - s[19] + 1);
            short top = s[19];
            int bbp = 0;
            if (top < 0)
            {
                bbp = -top * texrdm;
                top = 0;
            }
            int ecol = s[20];
            
            if (ecol > viewHeight)
                ecol = viewHeight;
            // The lower pixel row of each pair samples half a row step further down.
            int btex = bbp + (texrdm >> 1);
            int effectcnt;
            int ptmask;
            // With the mirror flag the texture starts at its last column and steps backwards.
            if (unitObjects[un].fullDetail)
            {
                if (tileTextureIndex[ts][2] == 1)
                {
                    effectcnt = (tileTable[ts][1] << 14) - 1;
                    ptmask = -tex;
                } else
                {
                    effectcnt = 0;
                    ptmask = tex;
                }
                int halfcnt = effectcnt + (ptmask >> 1);
                int rCol = s[17];
                while (rCol < s[18])
                {
                    // A column is drawn only when the sprite is nearer than the wall there or
                    // u[26] is 0, and marks u[23] so updateUnit can see that the unit was drawn
                    // this frame.
                    if (rCol >= 0 && rCol < screenWidth && (unitTimers[un][0] < columnDistance[rCol] || s[26] == 0))
                    {
                        s[23] = 1;
                        int vymax = effgap;
                        int vymin = effgap + rowStride;
                        // Units with fullDetail sample four texels per 2x2 block, half a step apart,
                        // instead of one.
                        int vny = tileTable[ts][3] + (effectcnt >> 14);
                        int vrny = tileTable[ts][3] + (halfcnt >> 14);
                        int dcol = rCol << 1;
                        int ty = bbp;
                        int ty2 = btex;
                        for (int row = top; row < ecol; row++)
                        {
                            int tr = ty >> 14;
                            int tr2 = ty2 >> 14;
                            short colA = rd[data[rlens[tileTable[ts][4] + tr] + vny] & 0xff];
                            if (colA != col)
                                frameBuffer[vymax + dcol] = colA;
                            short colB = rd[data[rlens[tileTable[ts][4] + tr] + vrny] & 0xff];
                            if (colB != col)
                                frameBuffer[vymax + dcol + 1] = colB;
                            short colC = rd[data[rlens[tileTable[ts][4] + tr2] + vny] & 0xff];
                            if (colC != col)
                                frameBuffer[vymin + dcol] = colC;
                            color = rd[data[rlens[tileTable[ts][4] + tr2] + vrny] & 0xff];
                            if (color != col)
                                frameBuffer[vymin + dcol + 1] = color;
                            vymax += rowStride2;
                            vymin = vymax + rowStride;
                            ty += texrdm;
                            ty2 += texrdm;
                        }
                    }
                    rCol++;
                    effectcnt += ptmask;
                    halfcnt += ptmask;
                }

                continue;
            }
            // One texel per 2x2 block; the texel is read only when the texture row changes, and
            // transparent texels leave the pixels as they are.
            if (tileTextureIndex[ts][2] == 1)
            {
                effectcnt = (tileTable[ts][1] << 14) - 1;
                ptmask = -tex;
            } else
            {
                effectcnt = 0;
                ptmask = tex;
            }
            int rCol = s[17];
            while (rCol < s[18])
            {
                if (rCol >= 0 && rCol < screenWidth && (unitTimers[un][0] < columnDistance[rCol] || s[26] == 0))
                {
                    s[23] = 1;
                    int dst = effgap;
                    int vny = tileTable[ts][3] + (effectcnt >> 14);
                    int dcol = rCol << 1;
                    int lastRow = -1;
                    int ty = bbp;
                    for (int row = top; row < ecol; row++)
                    {
                        int tr = ty >> 14;
                        if (tr != lastRow)
                        {
                            color = rd[data[rlens[tileTable[ts][4] + tr] + vny] & 0xff];
                            opaque = color != col;
                            lastRow = tr;
                        }
                        int next;
                        if (opaque)
                        {
                            frameBuffer[dst + dcol] = color;
                            frameBuffer[dst + dcol + 1] = color;
                            next = dst + rowStride;
                            frameBuffer[next + dcol] = color;
                            frameBuffer[next + dcol + 1] = color;
                        } else
                        {
                            next = dst + rowStride;
                        }
                        dst = next + rowStride;
                        ty += texrdm;
                    }
                }
                rCol++;
                effectcnt += ptmask;
            }
        }

        // Copies the whole buffer to the screen, with rows bufferWidth entries apart.
        dg.drawPixels(frameBuffer, false, 0, bufferWidth, x, y, bufferWidth, bufferHeight, 0, dg.getNativePixelFormat());
    }
    
    /**
     * Draws at full resolution, one frame column per ray, with every colour masked by colorMask;
     * it draws nothing until resetState and computeVisibility have run, and sets drawnFlag after
     * the copy.
     */
    public static void renderFullRes(DirectGraphics dg, int x, int y) {
        short pixel = 0;
        boolean opaque = true;
        if (!initialized)
            return;
        if (!frameReady)
            return;
        
        int sy = 0;
        // Full-resolution variant: frame column i takes ray column i with heights from
        // rayHeights, and every colour passes through colorMask.
        for (int i = 0; i < screenWidth; i++)
        {
            short h = rayHeights[i];
            // gapPixels is taken from the height before the distance cut, so the offset is kept
            // even for columns shown as background only.
            int gapPixels = projectionScale * h >> 6;
            if (columnDistance[i] > maxViewDistance)
                h = 0;
            int minY = halfHeight - (h >> 1) + gapPixels;
            int maxY = minY + h;
            int gap = 0;
            if (minY < 0)
            {
                gap = -minY;
                minY = 0;
            }
            if (maxY > bufferHeight)
                maxY = bufferHeight;
            short tile = columnTile[i];
            byte[] data = GameScreen.tileTexels[tileTextureIndex[tile][0]];
            short[] xIndex = GameScreen.tilePalettes[tileTextureIndex[tile][0]][tileTextureIndex[tile][1]];
            short[] tileLens = GameScreen.tileRowStarts[tileTextureIndex[tile][0]];

            int offset = columnOffsetBytes[i];
            if (offset >= tileTable[tile][1])
            {
                offset = tileTable[tile][1] - 1;
            }
            offset += tileTable[tile][3];
            short col = tileKey[tile];
            int step = 0;
            int tex2 = 0;
            // With no height the texture step stays zero and the whole column is background.
            if (h != 0)
            {
                step = (tileTable[tile][2] << 14) / h;
                tex2 = step * gap;
            }
            int texOfs = i;
            // Each row is a wall texel, background where the texel is transparent, or background
            // outside the span.
            for (int rCol = 0; rCol < viewHeight; rCol++)
            {
                if (rCol >= minY && rCol < maxY)
                {
                    short texel = xIndex[data[tileLens[tileTable[tile][4] + tex2 >> 14] + offset] & 0xff];
                    if (texel == col)
                        pixel = (short)(backgroundBuffer[sy + rCol] & colorMask);
                    else
                        pixel = (short)(texel & colorMask);
                    tex2 += step;
                } else
                {
                    pixel = (short)(backgroundBuffer[sy + rCol] & colorMask);
                }
                frameBuffer[texOfs] = pixel;
                texOfs += rowStride;
            }

            sy += backgroundColumnHeight;
            if (sy >= backgroundBuffer.length)
                sy = 0;
        }

        // Sprites come from computeVisibility, which already left out inactive, distant and
        // off-screen units.
        for (int i = 0; i < spriteCount; i++)
        {
            short[] s = sortedSprites[i];
            short n = s[1];
            short tile = unitSpriteIds[n];
            if (tileTable[tile][0] == -1)
                continue;
            byte[] data = GameScreen.tileTexels[tileTextureIndex[tile][0]];
            short[] rd = GameScreen.tilePalettes[tileTextureIndex[tile][0]][tileTextureIndex[tile][1]];
            short[] rlens = GameScreen.tileRowStarts[tileTextureIndex[tile][0]];
            short col = tileKey[tile];
            int effgap;
            // Rows are full resolution here, so the offset is not doubled as in renderDoubled.
            if (s[19] <= 0) effgap = 0;
            else effgap = rowStride * s[19];
            int tex = (tileTable[tile][1] << 14) / (s[18] - s[17] + 1);
            int texrdm = (tileTable[tile][2] << 14) / (s[20] - s[19] + 1);
            short top = s[19];
            int bbp = 0;
            if (top < 0)
            {
                bbp = -top * texrdm;
                top = 0;
            }
            int ecol = s[20];
            if (ecol > viewHeight)
                    ecol = viewHeight;
            int effectcnt;
            int ptmask;
            if (tileTextureIndex[tile][2] == 1)
            {
                effectcnt = (tileTable[tile][1] << 14) - 1;
                ptmask = -tex;
            } else
            {
                effectcnt = 0;
                ptmask = tex;
            }
            int rCol = s[17];
            while (rCol < s[18]) {
                // Same occlusion rule as renderDoubled: nearer than the wall in that column, or
                // u[26] is 0.
                if (rCol >= 0 && rCol < screenWidth && (unitTimers[n][0] < columnDistance[rCol] || s[26] == 0))
                {
                    s[23] = 1;
                    int dst = effgap;
                    int vny = tileTable[tile][3] + (effectcnt >> 14);
                    int vymin = -1;
                    int pcol = bbp;
                    for (int row = top; row < ecol; row++)
                    {
                        int tc = pcol >> 14;
                        // The texel and its transparency are looked up only when the texture row
                        // changes.
                        if (tc != vymin) {
                            short cold = rd[data[rlens[tileTable[tile][4] + tc] + vny] & 0xff];
                            opaque = cold != col;
                            pixel = (short)(cold & colorMask);
                            vymin = tc;
                        }
                        if (opaque)
                            frameBuffer[dst + rCol] = pixel;
                        dst += rowStride;
                        pcol += texrdm;
                    }
                }
                rCol++;
                effectcnt += ptmask;
            }
        } 

        dg.drawPixels(frameBuffer, false, 0, bufferWidth, x, y, bufferWidth, bufferHeight, 0, dg.getNativePixelFormat());
        drawnFlag = true;
    }

    /**
     * Reads the sine table a quarter turn on; negative angles down to -angleSteps are accepted,
     * and with 720 steps angle 600 reads entry 60.
     */
    public static int cosOf(int angle)
    {
        int a = (angle < 0 ? angleSteps + angle : angle) + quarterTurn;
        if (a >= angleSteps) a -= angleSteps;
        return sinTableShort[a];
    }
    
    // Binary search of the slope table for the nearest angle index.
    public static int angleOf(int fp)
    {
        // fp is a slope in 14-bit fixed point; 0 maps to angle 0 and the vertical sentinel to
        // quarterTurn.
        if (fp == 0)
        {
            return 0;
        }
        if (fp == 99999999)
            return quarterTurn;
        int j;
        int i;
        // tanTable rises through 0..quarterTurn-1 for positive slopes and through
        // quarterTurn..halfTurn-1 for negative ones, so each half is searched on its own. A slope
        // above the last entry returns that entry.
        if (fp >= 0)
        {
            i = 0;
            j = quarterTurn - 1;
            if (fp > tanTable[j])
                return j;
        } else
        {
            i = quarterTurn;
            j = halfTurn - 1;
            if (fp > tanTable[j])
            {
                return j;
            }
        }
        int k;
        // The answer stays between tanTable[i] and tanTable[j]; the loop stops at the pair
        // enclosing fp.
        for (k = i + j >> 1; !(fp >= tanTable[k] && fp <=  tanTable[k + 1]); k = i + j >> 1)
        {
            if (fp < tanTable[k])
            {
                j = k;
            } else
            {
                i = k;
            }
        }

        // Returns whichever neighbour is nearer to fp, taking k + 1 when fp is at least as close
        // to it.
        return fp - tanTable[k] >= tanTable[k + 1] - fp ? k + 1 : k;
    }
    
    /**
     * Must run whenever heading changes, as setAngle and updateTick do, since movement reads only
     * velocityX and velocityY.
     */
    public static void updateVelocity()
    {
        int h = heading;
        velocityX = cosOf(h) * speedScale;
        velocityY = sinTableShort[h] * speedScale;
    }
    
    public static void setStrafe(boolean flag)
    {
        int angle = 0;
        // Strafes a quarter turn either side of the heading at a fixed speed of strafeSpeed; y is
        // negated here, so updateTick uses it as is.
        if (flag)
        {
            angle = heading + quarterTurn;
            if(angle >= angleSteps) {
                angle -= angleSteps;
            }
        } else
        {
            angle = heading - quarterTurn;
            if(angle < 0) {
                angle += angleSteps;
            }
        }
        // The sideways step is computed once; turning does not update it, so it keeps this angle
        // until the next call.
        velocityStepX = cosOf(angle) * strafeSpeed;
        velocityStepY = -(sinTableShort[angle] * strafeSpeed);
    }

    // Integer square root of dx*dx + dy*dy by Newton iteration.
    public static int distance(long dx, long dy) {
        long x = Math.abs(dx);
        long y = Math.abs(dy);
        int shift = 0;
        if (x >= 2048L || y >= 2048L) {
            x >>= 2;
            y >>= 2;
            shift = 2;
        } else if (x >= 1024L || y >= 1024L) {
            // Inputs of 1024 or more are halved (of 2048 or more quartered) before squaring and the
            // root is scaled back afterwards, which keeps the squares smaller; such results always
            // come back even.
            x >>= 1;
            y >>= 1;
            shift = 1;
        }
        // square is r² shifted left by 14 and scaled by another 28, so the iteration settles on
        // dist = r << 14; inputs 3 and 4 return 5.
        long square = x * x + y * y << 14;
        long dist = square + 16384L >> 1;
        long scaled = square << 28;
        for (int i = 0; i < 12; i++)
            dist = dist + (scaled / dist >> ROTSHIFT) >> 1;
        return (int)(dist >> ROTSHIFT << shift);
    }

    /**
     * Must run before computeVisibility and rendering: it sets the view geometry for vmode and
     * reallocates the tables and buffers only when their size changes, so repeated calls with the
     * same size reuse them.
     */
    public static void setupView(int width, int height, int vmode)
    {
        mode = vmode;
        fovDegrees = 60;
        int angleDivisor = 9459;
        distanceScale = 17179869184L;
        bufferWidth = width;
        bufferHeight = height;
        // halfHeight is taken from the full buffer height in every mode.
        halfHeight = height / 2;
        // RAYCASTER_HORIZONTAL and RAYCASTER_UPDATE trace half the columns and rows of the buffer;
        // renderDoubled draws each sample as 2x2 pixels.
        if (mode == RAYCASTER_HORIZONTAL || mode == RAYCASTER_UPDATE)
        {
            screenWidth = width >> 1;
            centerX = screenWidth >> 1;
            viewHeight = height >> 1;
            centerY = viewHeight >> 1;
        } else
        {
            screenWidth = width;
            centerX = screenWidth >> 1;
            viewHeight = height;
            centerY = viewHeight >> 1;
        }
        sampleRange = screenWidth / 2;
        angleScale = (centerX << ROTSHIFT) / angleDivisor;
        // A 120-column view with fovDegrees 60 gives angleSteps 720, quarterTurn 180 and halfTurn 360.
        angleSteps = (360 * screenWidth) / fovDegrees;
        fullCircle = angleSteps << ROTSHIFT;
        quarterTurn = angleSteps / 4;
        halfQuarter = quarterTurn / 2;
        halfTurn = (angleSteps * 2) / 4;
        turnLimit = halfTurn << 14;
        threeQuarterTurn = (angleSteps * 3) / 4;
        totalAngles = angleSteps;
        viewWidthCopy = screenWidth;
        // probeDistance is 10 world units, maxViewDistance 672 units (10.5 tiles) and wallMargin 5
        // units, all in 14-bit fixed point.
        probeDistance = 163840;
        maxViewDistance = 11010048;
        wallMargin = 20 << 12;
        minHitRadius = 20;
        // With fovDegrees 60, nearRadius is 90 and farRadius 120.
        nearRadius = (fovDegrees * 3) / 2;
        farRadius = fovDegrees * 2;
        maxSightDistance = 512;
        // farScale is nearScale doubled; computeVisibility uses it in RAYCASTER_HORIZONTAL.
        nearScale = 1048576 * angleScale;
        farScale = nearScale * 2;
        // The tables are rebuilt only if missing or of the wrong length for the new angleSteps;
        // invSinTable is rebuilt with them so the lengths match.
        if (sinTableShort == null || tanTable == null || sinTableShort.length != angleSteps + 1 || tanTable.length != angleSteps + 1)
        {
            sinTableShort = null;
            tanTable = null;
            sinTableShort = new short[angleSteps + 1];
            invSinTable = new int[angleSteps + 1];
            tanTable = new int[angleSteps + 1];
            // 411774 is a full turn in the units computeSine expects.
            for (int i = 0; i <= angleSteps; i++)
            {
                // computeSine's 65536 scale shifted right by 2 gives the 16384 scale of the table.
                sinTableShort[i] = (short)(computeSine(i * 411774 / angleSteps) >> 2);
                if (sinTableShort[i] == 0)
                {
                    invSinTable[i] = 0x10000000;
                } else
                {
                    // Inverse of the stored sine; entries where the sine is zero use the plain
                    // 2^28.
                    invSinTable[i] = 0x10000000 / sinTableShort[i];
                }
                // tanTable holds the tangent scaled by 16384; the two vertical angles get
                // ±99999999, which the ray code and angleOf test for.
                if (i == quarterTurn)
                { 
                    tanTable[i] = -99999999;
                } else
                if (i == threeQuarterTurn)
                {
                    tanTable[i] =  99999999;
                } else
                {
                    int x = i * 411774 / angleSteps;
                    int sn = computeSine(x);
                    // The cosine is read as the sine a quarter turn on, and 102943 is a quarter of
                    // 411774.
                    int cs = computeSine(x + 102943);
                    if (cs != 0)
                    {
                        // sn << 32 / cs >> 16 is the tangent scaled by 65536, and >> 2 brings it
                        // to 16384.
                        int q =(int)  (((long)sn << 32) / cs >> 16);
                        tanTable[i] = q >> 2;
                    } else
                    {
                        // Where the cosine is exactly zero away from the two sentinel indexes, the
                        // largest int of the right sign is stored, shifted to the table's scale.
                        tanTable[i] = (sn < 0 ? 0x80000000 : 0x7fffffff) >> 2;
                    }
                }
            }

        }
        // The per-ray arrays have one spare entry beyond screenWidth and are replaced only when
        // the width changes.
        if (rayHeights == null || rayHeights.length != screenWidth + 1)
        {
            rayHeights = null;
            rayHeights = new short[screenWidth + 1]; 
            columnTile = null;
            columnTile = new short[screenWidth + 1]; 
            columnOffsetBytes = null;
            columnOffsetBytes = new byte[screenWidth + 1];    
            columnDistance = null;
            columnDistance = new int[screenWidth + 1];
            columnKey = null;
            columnKey = new short[screenWidth + 1];
        }
        columnCount = 0;
        // Only RAYCASTER_HORIZONTAL gets columnHeights, sized to the buffer width because
        // renderDoubled reads two entries per ray.
        if (mode == RAYCASTER_HORIZONTAL)
        {
            if (columnHeights == null || columnHeights.length != bufferWidth)
            {
                columnHeights = new short[bufferWidth];
            }
        } else
        {
            columnHeights = null;
        }
        // The frame buffer is replaced only when the pixel count changes.
        if (frameBuffer == null || frameBuffer.length != bufferWidth * bufferHeight)
        {
            frameBuffer = null;

            frameBuffer = new short[bufferWidth * bufferHeight];
        }
        rowStride = bufferWidth;
        rowStride2 = bufferWidth * 2;
        backgroundIndex = -1;
    }
    
    public static void setColorMask(int mask)
    {
        // -1 keeps every colour bit; any other value picks a mask from colorMasks.
        if (mask == -1)
        {
            colorMask = -1;
        } else
        {
            // mask picks an entry of colorMasks; renderFullRes ANDs every pixel with the chosen
            // value.
            colorMask =  colorMasks[mask];
        }
    }

    // Polynomial sine; a full turn is 411774 and the result is scaled by 65536.
    public static int computeSine(int i)
    {
        int angle = i;
        angle %= 411774;
        boolean neg = false;
        if (angle < 0)
        {
            neg = true;
            angle = -angle;
        }
        // Folds the angle into the first quarter turn and keeps the sign apart: 300000 lies in the
        // third quarter, becoming 94113 with the sign flipped.
        if (angle >= 102943)
        {
            if (angle < 205887)
            {
                angle = 205887 - angle;
            } else
            if (angle < 308830)
            {
                angle -= 205887;
                neg = !neg;
            } else
            {
                angle = 411774 - angle;
                neg = !neg;
            }
        }
        // s is the angle squared in 16-bit fixed point, and the next line evaluates an odd
        // polynomial in the angle from it.
        int s = (int)((long)angle * angle >> 16);
        s = (int)(angle * (65536L + (s * ((s * 498L >> 16) - 10881L) >> 16)) >> 16);
        if (neg)
        {
            s = -s;
        }
        return s;
    }

    /**
     * value must lie in 0..angleSteps-1, since updateVelocity indexes sinTableShort with it
     * directly.
     */
    public static void setAngle(int value)
    {
        heading = value;
        headingFixed = value << 14;
        updateVelocity();
    }
    
    public static void setTurnSpeed(int value)
    {
        turnSpeedValue = value;
        turnRate = value << 14;
    }

    public static void startTurnAround(int speed)
    {
        // Prepares an about-face to the opposite heading. The deadline allows halfTurn / speed
        // seconds: halfTurn 360 at speed 180 gives 2000 ms. speed must be non-zero.
        targetHeading = heading + halfTurn;
        if (targetHeading >= angleSteps)
        {
            targetHeading -= angleSteps;
        }
        // Moves the target into 14-bit fixed point to match headingFixed.
        targetHeading <<= 14;
        turnProgress = 0;
        setTurnSpeed(speed);
        turnDeadline = System.currentTimeMillis() - GameScreen.pauseTotalMs + 1000 * halfTurn / speed;
        turning = true;
    }

    /**
     * Positions are world units with 64 per tile; returns false as soon as a sampled point falls
     * in a wall tile.
     */
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int adx = Math.abs(dx);
        int dy = y2 - y1;
        int ady = Math.abs(dy);
        int c1 = x1 >> 6;
        int r1 = y1 >> 6;
        int c2 = x2 >> 6;
        int r2 = y2 >> 6;
        if (c1 == c2 && r1 == r2) {
            return true;
        }
        int sx;
        int sy;
        int x;
        int y;
        // Samples one point per 64 units along the longer axis and succeeds on reaching the target
        // tile, or passing the target along that axis, before any wall tile. Positions in the same
        // tile always see each other.
        if (adx > ady) {
            sx = dx >= 0 ? 64 : -64;
            // The minor axis steps in proportion: from (32, 32) to (288, 96) the step is (64, 16),
            // sampling (96, 48), (160, 64), (224, 80) and (288, 96), which reaches target tile (4,
            // 1).
            sy = dy * 64 / adx;
            x = x1 + sx;
            y = y1 + sy;
        } else {
            sy = dy >= 0 ? 64 : -64;
            sx = dx * 64 / ady;
            x = x1 + sx;
            y = y1 + sy;
        }
        do {
            int xn = x >> 6;
            int yn = y >> 6;
            // The product turns positive once the sample has passed the target along the major
            // axis.
            if (xn == c2 && yn == r2 || (adx > ady ? (x - x2) * sx : (y - y2) * sy) > 0) return true;
            if (wallMap[yn][xn] != 0) return false;
            x += sx;
            y += sy;
        } while (true);
    }

    /**
     * Fills a free row already in currentUnit with id, slot and starting state: enabled, active,
     * not animating or moving, health and script id from npcSpec, and u[26] from npcSpec.active.
     * commitUnit finishes the row once position and scale are set.
     */
    public static void registerUnit(int unitId, int unitSlot, TileMap npcSpec)
    {
        currentUnit[0] = (short)unitId;
        currentUnit[1] = (short)unitSlot;
        unitObjects[unitSlot] = npcSpec; 
        currentUnit[3] = 0;
        currentUnit[2] = 1;
        currentUnit[37] = 0;
        currentUnit[27] = 0;
        currentUnit[21] = 1;
        currentUnit[26] = (short)(npcSpec.active ? 1 : 0);
        currentUnit[35] = 0;
        currentUnit[6] = npcSpec.health;
        currentUnit[43] = npcSpec.scriptId;
        currentUnit[48] = 0;
    }
    
    public static void commitUnit()
    {
        // A distance of 0x7fff makes the unit count as far away until its first real measurement.
        currentUnit[13] = 0x7fff;
        // Recomputes the vertical offset from u[9], so scale must be set before this call.
        setScale(currentUnit[9]);
        // The current position becomes the start position that modes 2 and 5 of opcode 75 and
        // properties 112 and 113 refer to.
        currentUnit[29] = currentUnit[7];
        currentUnit[30] = currentUnit[8];
        currentUnit[46] = 0;
        if (currentUnit[43] != 0)
        {
            attachScript(currentUnit[43]);
        }
        currentUnit[23] = 0;
    }

    public static void attachScript(int scriptId)
    {
        short n = currentUnit[1];
        // findFreeRuntimeEntry can return null, leaving the unit without a script. A script whose entry
        // [1] is 2 after its first run is dropped at once.
        unitHandles[n] = GameScreen.findFreeRuntimeEntry();
        if (unitHandles[n] != null)
        {
            GameScreen.initScript(unitHandles[n], scriptId);
            GameScreen.runScript(unitHandles[n]);
            if (unitHandles[n][1] == 2)
            {
                unitHandles[n] = null;
            }
        }
    }

    public static void setFrame(int group, int row, int col)
    {
        short n = currentUnit[1];
        TileMap npcSpec = unitObjects[n];
        // An argument of -1 keeps the current group, row or column.
        if (group != -1)
            currentUnit[3] = (byte)group;
        if (row != -1)
            currentUnit[4] = (byte)row;
        if (col != -1)
            currentUnit[5] = (byte)col;
        // layerTileHeights is used as the row length: row 2, column 1 with layerTileHeights 4 gives index
        // 9.
        int index = currentUnit[4] * npcSpec.layerTileHeights[currentUnit[3]] + currentUnit[5];
        // Sets the frame's tile id and size and the width and height factors computeVisibility
        // divides by depth.
        unitSpriteIds[n] = npcSpec.layerTiles[currentUnit[3]][index];
        currentUnit[15] = npcSpec.spriteWidths[currentUnit[3]][index];
        currentUnit[16] = npcSpec.spriteHeights[currentUnit[3]][index];
        unitMotion[n][1] = currentUnit[15] * angleScale << ROTSHIFT;
        unitMotion[n][2] = currentUnit[16] * angleScale << ROTSHIFT;
    }

    /**
     * Saves the old position and distance as the previous ones, then clamps the new position into
     * the map: x -5 becomes 0.
     */
    public static void setPosition(int x, int y)
    {
        currentUnit[33] = currentUnit[7];
        currentUnit[34] = currentUnit[8];
        currentUnit[14] = currentUnit[13];
        if (x < 0) x = 0;
        if (x >= mapWidth) x = mapWidth - 1;
        if (y < 0) y = 0;
        if (y >= mapHeight) y = mapHeight - 1;
        currentUnit[7] = (short)x;
        currentUnit[8] = (short)y;
    }
    
    public static void setScale(int scale)
    {
        short n = currentUnit[1];
        currentUnit[9] = (short)scale;
        // (32 - scale + projectionScale) in 14-bit fixed point times angleScale; computeVisibility
        // divides it by depth to offset the sprite vertically.
        unitMotion[n][0] = 32 - currentUnit[9] + projectionScale;
        unitMotion[n][0] = (unitMotion[n][0] << ROTSHIFT) * angleScale;
    }
    
    public static void setGoal(int x, int y, boolean flag)
    {
        currentUnit[31] = (short)x;
        currentUnit[32] = (short)y;
        // u[48] set means the unit snaps to the goal and stops on arrival.
        currentUnit[48] = (short)(flag ? 1 : 0);
    }
    
    /**
     * Aims currentUnit at its goal at speed u[28], starts it moving and sets its facing; a goal 30
     * and 40 units away at speed 10 gives velocity (6, 8), and a goal at the current position
     * gives zero velocity.
     */
    public static void planRoute()
    {
        short n = currentUnit[1]; 
        int dx = currentUnit[31] - currentUnit[7];
        int dy = currentUnit[32] - currentUnit[8];
        int dist = distance(dx, dy);
        if (dist == 0)
        {
            unitMotion[n][4] = 0;
            unitMotion[n][3] = 0;
        } else
        {
            unitMotion[n][3] = dx * currentUnit[28] / dist;
            unitMotion[n][4] = dy * currentUnit[28] / dist;
        }
        // The movement loop in updateUnit advances these fixed-point positions and derives u[7]
        // and u[8] from them.
        unitMotion[n][5] = currentUnit[7] << ROTSHIFT;
        unitMotion[n][6] = currentUnit[8] << ROTSHIFT;
        currentUnit[33] = currentUnit[7];
        currentUnit[34] = currentUnit[8];
        currentUnit[14] = currentUnit[13];
        currentUnit[27] = 1;
        unitTimers[n][1] = System.currentTimeMillis() - GameScreen.pauseTotalMs;
        int angle = 0;
        if (dx == 0)
        {
            if (dy >= 0)
                angle = quarterTurn;
            else
                angle = threeQuarterTurn;
        } else
        if (dy == 0)
        {
            if (dx < 0)
                angle = 0;
            else
                angle = halfTurn;
        } else
        {
            // The facing's slope is -dy / dx, as y grows downwards; angleOf gives less than a
            // half turn, so a goal with a smaller y takes another half turn.
            angle = angleOf(-(dy << ROTSHIFT) / dx);
            if (dy < 0)
                angle += halfTurn;
        }
        // The branches give the direction from the goal back to the unit, and subtracting a half
        // turn gives the facing: dx > 0 with dy 0 starts at halfTurn and ends at 0.
        angle -= halfTurn;
        if (angle < 0)
            angle += angleSteps;
        currentUnit[10] = (short)angle;
    }
    
    /**
     * With dist 0 the unit starts walking along facing u[10] at speed u[28] until it reaches the
     * map edge; otherwise it jumps dist world units along that facing and stops moving.
     */
    public static void stepMovement(int dist)
    {
        short n = currentUnit[1]; 
        if (dist == 0)
        {
            // The velocity follows the facing with y negated because y grows downwards; the goal
            // is the map edge in each direction of travel so the arrival test fires there.
            unitMotion[n][3] = cosOf(currentUnit[10]) * currentUnit[28] >> 14;
            unitMotion[n][4] = -(sinTableShort[currentUnit[10]] * currentUnit[28]) >> 14;
            if (unitMotion[n][3] > 0)
                currentUnit[31] = (short)((mapCols * 64) - 1);
            else
                currentUnit[31] = 0;
            if (unitMotion[n][4] > 0)
                currentUnit[32] = (short)((mapRows * 64) - 1);
            else
                currentUnit[32] = 0;
            unitMotion[n][5] = currentUnit[7] << ROTSHIFT;
            unitMotion[n][6] = currentUnit[8] << ROTSHIFT;
            currentUnit[33] = currentUnit[7];
            currentUnit[34] = currentUnit[8];
            currentUnit[14] = currentUnit[13];
            currentUnit[27] = 1;
            unitTimers[n][1] = System.currentTimeMillis() - GameScreen.pauseTotalMs;
        } else
        {
            // Adding cosine times dist to a 14-bit position moves dist world units.
            unitMotion[n][5] += cosOf(currentUnit[10]) * dist;
            unitMotion[n][6] += -(sinTableShort[currentUnit[10]] * dist);
            currentUnit[7] = (short)(unitMotion[n][5] >> 14);
            currentUnit[8] = (short)(unitMotion[n][6] >> 14);
            currentUnit[27] = 0;
        }
    }
    
    /**
     * Runs once per tick for an enabled unit in currentUnit: applies pending enable changes, fires
     * draw-state events, picks facing and animation frames, moves the unit in sub-steps with its
     * range and collision events, then runs its script. It always returns true.
     */
    public static boolean updateUnit()
    {
        short n = currentUnit[1]; 
        TileMap npcSpec = unitObjects[n];
        // Bit 4 (opcode 86) flips the enabled bit and ends this update at once; bit 2 (opcode 87)
        // sets it and is cleared.
        if ((currentUnit[2] & 4) != 0)
        {
            currentUnit[2] ^= 1;
            currentUnit[2] ^= 4;
            return true;
        }
        if ((currentUnit[2] & 2) != 0)
        {
            currentUnit[2] |= 1;
            currentUnit[2] ^= 2;
        }
        // Milliseconds since this unit's last update; the timestamp is refreshed at once.
        int dt = 
            (int)(System.currentTimeMillis() - GameScreen.pauseTotalMs - unitTimers[n][1]
            );
        unitTimers[n][1] = System.currentTimeMillis() - GameScreen.pauseTotalMs;
        if (currentUnit[21] == 1)
        {
            // Event 146 fires when the unit starts being drawn and 147 when it stops, if bits 0x80
            // and 0x100 are set; u[23] is then cleared for the renderers to set again.
            if ((currentUnit[46] & 0x80) != 0 && currentUnit[23] == 1 && currentUnit[24] == 0)
                notifyEvent(146, null);
            if ((currentUnit[46] & 0x100) != 0 && currentUnit[23] == 0 && currentUnit[24] == 1)
                notifyEvent(147, null);
            currentUnit[24] = currentUnit[23];
            currentUnit[23] = 0;
            // Picks one of four facing frames from the angle between unit and viewer.
            if (currentUnit[22] == 1 && npcSpec.layerTileWidths[currentUnit[3]] == 4)
            {
                // t is 0 when the unit faces the viewer; with 720 steps and halfQuarter 90, t of
                // 91 to 270 picks row 1, 271 to 450 row 3, 451 to 629 row 2, and the rest row 0.
                int t = currentUnit[11] - currentUnit[10] + halfTurn;
                if (t < 0) t = angleSteps + t;
                else
                if (t >= angleSteps) t -= angleSteps;
                if (t < threeQuarterTurn + halfQuarter && t > halfQuarter)
                {
                    if (t > halfQuarter && t <= quarterTurn + halfQuarter)
                        setFrame(-1, 1, -1);
                    else
                    if (t > quarterTurn + halfQuarter && t <= halfTurn + halfQuarter)
                        setFrame(-1, 3, -1);
                    else
                        setFrame(-1, 2, -1);
                } else
                {
                    setFrame(-1, 0, -1);
                }
            }
            // If u[39] is 0, the frame advances every u[38] updates; otherwise every u[38] ms.
            // u[41] wraps at layerTileHeights; with u[40] set the animation stops there and may fire
            // event 148 once.
            if (currentUnit[21] == 1 && currentUnit[37] == 1)
            {
                if (currentUnit[39] == 0)
                {
                    unitTimers[n][2] += 1L;
                    if (unitTimers[n][2] >= currentUnit[38])
                    {
                        currentUnit[41]++;
                        if (currentUnit[41] >= npcSpec.layerTileHeights[currentUnit[3]])
                        {
                            currentUnit[41] = 0;
                            if (currentUnit[40] != 0)
                            {
                                currentUnit[37] = 0;
                                if ((currentUnit[46] & 0x200) != 0)
                                {
                                    notifyEvent(148, null);
                                    currentUnit[46] ^= 0x200;
                                }
                            }
                        }
                        setFrame(-1, -1, currentUnit[41]);
                        unitTimers[n][2] = 0L;
                    }
                } else
                {
                    long now = System.currentTimeMillis() - GameScreen.pauseTotalMs;
                    if (now >= unitTimers[n][2])
                    {
                        currentUnit[41]++;
                        if (currentUnit[41] >= npcSpec.layerTileHeights[currentUnit[3]])
                        {
                            currentUnit[41] = 0;
                            if (currentUnit[40] != 0)
                            {
                                currentUnit[37] = 0;
                                if ((currentUnit[46] & 0x200) != 0)
                                {
                                    notifyEvent(148, null);
                                    currentUnit[46] ^= 0x200;
                                }
                            }
                        }
                        setFrame(-1, -1, currentUnit[41]);
                        unitTimers[n][2] = now + currentUnit[38];
                    }
                }
            }
            // Movement time is capped at one second and split into sub-steps of at most 256 ms, as
            // in updateTick.
            if (dt > 1000)
                dt = 1000;
            int steps = 1;
            int stepMs = dt;
            if (dt >= 256)
            {
                steps = dt >> 8;
                if (steps * 256 < dt)
                    steps++;
                if (steps == 0)
                    steps = 1;
                stepMs = dt / steps;
            }
            // stepMs * 16; a velocity of 64 over 1024 ms moves 64 world units.
            long stepScale = stepMs << ROTSHIFT >> 10;
            int j;
            for (j = 0; j < steps; j++)
            {
                currentUnit[14] = currentUnit[13];
                int dist;
                // The first sub-step reuses the stored u[13], which computeVisibility refreshes;
                // later ones measure again because the unit has moved.
                if (j == 0)
                    dist = Math.abs(currentUnit[13]);
                else
                    dist = distance(currentUnit[7] - playerX, currentUnit[8] - playerY);
                currentUnit[13] = (short)dist;
                // Events 142 and 143 fire once on entering and leaving npcSpec.nearRange, tracked by
                // u[35].
                if (dist < unitObjects[n].nearRange)
                {
                    if (currentUnit[35] == 0)
                    {
                        GameScreen.broadcastEventTo(unitHandles[n], 142);
                        currentUnit[35] = 1;
                    }
                } else
                if (currentUnit[35] == 1)
                {
                    GameScreen.broadcastEventTo(unitHandles[n], 143);
                    currentUnit[35] = 0;
                }

                if (currentUnit[21] == 1 && currentUnit[27] == 1)
                {
                    // Advances the fixed-point position by velocity times step time; sx and sy are
                    // the new world position.
                    unitMotion[n][5] += unitMotion[n][3] * stepScale;
                    unitMotion[n][6] += unitMotion[n][4] * stepScale;
                    int sx = unitMotion[n][5] >> ROTSHIFT;
                    int sy = unitMotion[n][6] >> ROTSHIFT;
                    // Arrival means crossing the goal on either axis from the side of the previous
                    // position, or landing exactly on it; event 139 fires either way, and with
                    // u[48] set the unit snaps to the goal and stops.
                    if (currentUnit[33] < currentUnit[31] && sx >= currentUnit[31] || currentUnit[34] < currentUnit[32] && sy >= currentUnit[32] || sx < currentUnit[31] && currentUnit[33] >= currentUnit[31] || sy < currentUnit[32] && currentUnit[34] >= currentUnit[32] || sx == currentUnit[31] && sy == currentUnit[32])
                    {
                        if (currentUnit[48] == 1)
                        {
                            sx = currentUnit[31];
                            sy = currentUnit[32];
                            currentUnit[27] = 0;
                        }
                        GameScreen.broadcastEventTo(unitHandles[n], 139);
                    }
                    // Inside nearRange the unit holds its position instead of closing on the player.
                    if (dist < npcSpec.nearRange)
                    {
                        sx = currentUnit[7];
                        sy = currentUnit[8];
                    }
                    // Inside the map, bit 2 (opcode 91) raises event 140 once on entering a wall
                    // tile, though the unit still moves there; outside the map the unit stays put,
                    // event 140 fires and bit 2 is flipped.
                    if (sx >= 0 && sx < mapWidth && sy >= 0 && sy < mapHeight)
                    {
                        if ((currentUnit[46] & 2) != 0 && wallMap[sy >> 6][sx >> 6] != 0)
                        {
                            GameScreen.broadcastEventTo(unitHandles[n], 140);
                            currentUnit[46] ^= 2;
                        }
                    } else
                    {
                        sx = currentUnit[7];
                        sy = currentUnit[8];
                        GameScreen.broadcastEventTo(unitHandles[n], 140);
                        currentUnit[46] ^= 2;
                    }
                    // With bit 4 (opcode 92), another solid unit within u[36] on both axes blocks
                    // the move, raises event 141 and flips the bit.
                    if ((currentUnit[46] & 4) != 0)
                    {
                        for (int i = 0; i < unitCount; i++)
                        {
                            short otherUnit[] = unitTable[i];
                            if (otherUnit[0] != -1 && otherUnit[1] != currentUnit[1] && unitObjects[otherUnit[1]].solid && Math.abs(otherUnit[7] - sx) <= currentUnit[36] && Math.abs(otherUnit[8] - sy) <= currentUnit[36])
                            {
                                sx = currentUnit[7];
                                sy = currentUnit[8];
                                GameScreen.broadcastEventTo(unitHandles[n], 141);
                                currentUnit[46] ^= 4;
                                break;
                            }
                        }

                    }
                    // setPosition stores the pre-move position and distance that the next arrival
                    // test compares against.
                    setPosition(sx, sy);
                }
                // One-shot near trigger armed by opcode 89: inside u[44] the script gets event
                // 144, or a unit without a script attaches the pending script u[47].
                if ((currentUnit[46] & 0x20) != 0 && currentUnit[13] < currentUnit[44])
                {
                    if (unitHandles[n] != null)
                    {
                        GameScreen.broadcastEventTo(unitHandles[n], 144);
                    } else
                    if (currentUnit[47] != 0)
                    {
                        attachScript(currentUnit[47]);
                        currentUnit[47] = 0;
                    }
                    currentUnit[46] ^= 0x20;
                }
                // One-shot far trigger armed by opcode 90: beyond u[45] the script gets event 145.
                if ((currentUnit[46] & 0x40) != 0 && currentUnit[13] > currentUnit[45])
                {
                    GameScreen.broadcastEventTo(unitHandles[n], 145);
                    currentUnit[46] ^= 0x40;
                }
            }
        }

        // The script runs on every update of an enabled unit, even while it is inactive.
        if (unitHandles[n] != null)
        {
            GameScreen.runScript(unitHandles[n]);
            if (unitHandles[n][1] == 2)
                unitHandles[n] = null;
        }
        return true;
    }
    
    /**
     * Applies a script opcode to currentUnit, reading its arguments from GameScreen.scriptArgs;
     * returns false for any opcode it does not handle and true otherwise.
     */
    public static boolean handleCommand(int registers[], int opcode)
    {
        short n = currentUnit[1]; 
        TileMap npcSpec = unitObjects[n];
        switch (opcode)
        {
            case 18:
                notifyEvent(GameScreen.scriptArgs[0], registers);
                break;

            case 64:
                setProperty(GameScreen.scriptArgs[0], GameScreen.scriptArgs[1]);
                break;

            case 65:
                // Writes the property into registers[22 + scriptArgs[1]].
                registers[22 + GameScreen.scriptArgs[1]] = getProperty(GameScreen.scriptArgs[0]);
                break;

            case 75:
            {
                short targetMode = GameScreen.scriptArgs[0];
                short tx = GameScreen.scriptArgs[1];
                short ty = GameScreen.scriptArgs[2];
                currentUnit[28] = GameScreen.scriptArgs[3];
                int dx = 0;
                int dy = 0;
                // Modes 0 to 2 take tile coordinates placed at tile centres: absolute, relative to
                // the current tile, or relative to the start position; modes 3 to 5 take world
                // units in the same three ways. Mode 1 for a unit at (100, 200) with (2, -1) gives
                // (224, 160).
                switch (targetMode)
                {
                    case 0:
                        dx = tx * 64 + 32;
                        dy = ty * 64 + 32;
                        break;

                    case 1:
                        dx = (tx + (currentUnit[7] >> 6)) * 64 + 32;
                        dy = (ty + (currentUnit[8] >> 6)) * 64 + 32;
                        break;

                    case 2:
                        dx = currentUnit[29] + (tx * 64);
                        dy = currentUnit[30] + (ty * 64);
                        break;

                    case 3:
                        dx = tx;
                        dy = ty;
                        break;

                    case 4:
                        dx = currentUnit[7] + tx;
                        dy = currentUnit[8] + ty;
                        break;

                    case 5:
                        dx = currentUnit[29] + tx;
                        dy = currentUnit[30] + ty;
                        break;

                    default:
                        break;
                }
                // Speed 0 moves the unit at once without clamping; any other speed plans a route.
                if (currentUnit[28] == 0)
                {
                    currentUnit[7] = (short)dx;
                    currentUnit[8] = (short)dy;
                } else
                {
                    setGoal(dx, dy, GameScreen.scriptArgs[4] == 1);
                    planRoute();
                }
                break;
            }
                
            case 76:  // 'L'
                currentUnit[28] = GameScreen.scriptArgs[1];
                // Converts degrees to angle steps: 90 degrees with 720 steps gives 180.
                currentUnit[10] = (short)(GameScreen.scriptArgs[0] * angleSteps / 360);
                stepMovement(GameScreen.scriptArgs[2]);
                break;

            case 77:
                // Returns to the position saved before the last move.
                currentUnit[7] = currentUnit[33];
                currentUnit[8] = currentUnit[34];
                break;

            case 78:
                // Starts an animation: u[38] is the delay, u[39] picks counted updates or
                // milliseconds, and a non-zero u[40] stops at the end and arms event 148.
                currentUnit[38] = GameScreen.scriptArgs[0];
                currentUnit[39] = (byte)(GameScreen.scriptArgs[1] & 0xff);
                currentUnit[40] = GameScreen.scriptArgs[2];
                if (GameScreen.scriptArgs[2] != 0)
                    currentUnit[46] |= 0x200;
                if (currentUnit[39] == 0)
                    unitTimers[n][2] = 0L;
                else
                    unitTimers[n][2] = (System.currentTimeMillis() - GameScreen.pauseTotalMs) + currentUnit[38];
                currentUnit[41] = 0;
                currentUnit[37] = 1;
                break;

            case 79:
                setFrame(GameScreen.scriptArgs[0], 0, 0);
                break;

            case 80:
                currentUnit[27] = 0;
                break;

            case 81:
                currentUnit[27] = 1;
                break;

            case 84:
                currentUnit[28] = GameScreen.scriptArgs[0];
                // Chases the player's current position and stops on arrival.
                setGoal(playerX, playerY, true);
                planRoute();
                break;

            case 85:
                registers[27] = currentUnit[13];
                break;

            case 86:
                currentUnit[2] |= 4;
                break;
                
            case 87:
                currentUnit[2] |= 2;
                break;

            case 88:
                // Frees the slot, so findFreeSlot can hand it out again and every loop skips it.
                currentUnit[0] = -1;
                break;

            case 89:
                currentUnit[44] = GameScreen.scriptArgs[0];
                currentUnit[47] = GameScreen.scriptArgs[2];
                currentUnit[46] |= 0x20;
                break;

            case 90:
                currentUnit[45] = GameScreen.scriptArgs[0];
                currentUnit[46] |= 0x40;
                break;

            case 91:
                currentUnit[46] |= 2;
                break;
                
            case 92:
                currentUnit[36] = GameScreen.scriptArgs[0];
                currentUnit[46] |= 4;
                break;

            case 93:
                currentUnit[46] |= 8;
                break;

            case 94:
                currentUnit[46] |= 0x10;
                break;

            case 95:
            {
                // Argument 0 always hits; otherwise the player must be in sight and within
                // shootingRange.
                if (GameScreen.scriptArgs[0] == 0)
                {
                    GameScreen.spendResource(npcSpec.damage);
                    break;
                }
                if (!hasLineOfSight(currentUnit[7], currentUnit[8], playerX, playerY) || currentUnit[13] > npcSpec.shootingRange)
                    break;
                // Hit chance falls linearly from nearHitChance at depth 0 to farHitChance at
                // shootingRange, which must not be zero. With nearHitChance 90, farHitChance 30,
                // shootingRange 200 and depth 100 it is 60, and |nextInt() % 100| <= 60 holds for
                // 61 of 100 values.
                int accuracy = npcSpec.nearHitChance - npcSpec.farHitChance;
                accuracy = npcSpec.nearHitChance - (accuracy * currentUnit[12]) / npcSpec.shootingRange;
                if (Math.abs(randomSource.nextInt() % 100) <= accuracy)
                    GameScreen.spendResource(npcSpec.damage);
                break;
            }

            case 97:
                break;

            case 98:
            {
                short range = GameScreen.scriptArgs[0];
                short effect = GameScreen.scriptArgs[1];
                // Argument 2 set to 2 skips other units, 0 stops after the first hit, and other
                // values hit every unit within range on both axes.
                if (GameScreen.scriptArgs[2] != 2)
                {
                    for (int k = 0; k < unitCount; k++)
                    {
                        short hitUnit[] = unitTable[k];
                        if (hitUnit == null || hitUnit[0] == -1 || hitUnit[1] == currentUnit[1] || !unitObjects[hitUnit[1]].targetable || Math.abs(hitUnit[7] - currentUnit[7]) > range || Math.abs(hitUnit[8] - currentUnit[8]) > range)
                            continue;
                        short savedUnit[] = currentUnit;
                        // currentUnit is switched so notifyEvent reaches the hit unit's script,
                        // and restored afterwards.
                        currentUnit = hitUnit;
                        hitUnit[6] -= effect;
                        notifyEvent(128, null);
                        if (hitUnit[6] <= 0)
                            notifyEvent(129, null);
                        currentUnit = savedUnit;
                        if (GameScreen.scriptArgs[2] == 0)
                            break;
                    }

                }
                // Player damage falls linearly with distance: effect 50, range 100 and distance 40
                // give 30.
                if (npcSpec.damagesPlayer && currentUnit[13] <= range)
                    GameScreen.spendResource(effect * (range - currentUnit[13]) / range);
                break;
            }
        
            case 99:
                if (GameScreen.scriptArgs[0] == 0)
                    currentUnit[46] &= ~0x80;
                else
                    currentUnit[46] |= 0x80;
                if (GameScreen.scriptArgs[1] == 0)
                    currentUnit[46] &= ~0x100;
                else
                    currentUnit[46] |= 0x100;
                break;
        
            case 101:
                steerAround(GameScreen.scriptArgs[0], GameScreen.scriptArgs[1], GameScreen.scriptArgs[2], registers, GameScreen.scriptArgs[3]);
                break;

            default:
                return false;
        }

        return true;
    }
    
    /**
     * Properties 89, 105 and 108 belong to the unit row; any other id goes to the unit's TileMap.
     */
    public static void setProperty(int propId, short val)
    {
        switch (propId)
        {
            case 89:
                currentUnit[21] = val;
                break;

            case 105:
                currentUnit[26] = val;
                break;

            case 108:
                setScale(val);
                break;

            default:
                unitObjects[currentUnit[1]].setProperty(propId, val);
                break;
        }
    }
    
    /**
     * Row-held properties are answered here, 107 by a line-of-sight test to the player; any other
     * id goes to the unit's TileMap.
     */
    public static int getProperty(int propId)
    {
        switch (propId)
        {
            case 96:
                return currentUnit[6];
            case 101:
                return currentUnit[22];
            case 102:
                return currentUnit[13];
            case 107:
                return hasLineOfSight(currentUnit[7], currentUnit[8], Battlefield.playerX, Battlefield.playerY) ? 1 : 0;
            case 110:
                return currentUnit[7];
            case 111:
                return currentUnit[8];
            case 112:
                return currentUnit[29];
            case 113:
                return currentUnit[30];
            default:
                return unitObjects[currentUnit[1]].getProperty(propId);
        }
    }
    
    /**
     * Events go only to a unit with a script that has not finished.
     */
    public static void notifyEvent(int eventId, int registers[])
    { 
        short n = currentUnit[1];
        if (unitHandles[n] != null && unitHandles[n][1] != 2)
        {
            GameScreen.broadcastEventTo(unitHandles[n], eventId);
        }
    }

    // Steps one tile towards the target, preferring the open neighbour closest to it.
    public static void steerAround(int targetX, int targetY, int speed, int registers[], int j)
    {
        currentUnit[28] = (short)speed;
        int avoid[] = new int[4];
        int mx = currentUnit[7] >> 6;
        int my = currentUnit[8] >> 6;

        // avoid holds the cost of moving north, east, south and west; walls and map edges cost
        // 9999.
        avoid[0] = 0;
        if (my == 0)
            avoid[0] = 9999;
        else
        if (wallMap[my - 1][mx] != 0)
            avoid[0] = 9999;

        avoid[2] = 0;
        if (my == mapRows - 1)
            avoid[2] = 9999;
        else
        if (wallMap[my + 1][mx] != 0)
            avoid[2] = 9999;

        avoid[3] = 0;
        if (mx == 0)
            avoid[3] = 9999;
        else
        if (wallMap[my][mx - 1] != 0)
             avoid[3] = 9999;

        avoid[1] = 0;
        if (mx == mapCols - 1)
            avoid[1] = 9999;
        else
        if (wallMap[my][mx + 1] != 0)
            avoid[1] = 9999;

        int gx = targetX >> 6;
        int gy = targetY >> 6;

        // Costs are biased by the offset to the target tile: at tile (5, 5) with the target at (8,
        // 5), east gets -3 and west 3, so the unit steps east.
        int ax = mx - gx;
        int ay = my - gy;

        avoid[0] -= ay;
        avoid[2] += ay;
        avoid[1] += ax;
        avoid[3] -= ax;

        int bx = avoid[3] < avoid[1] ? avoid[3] : avoid[1];
        int by = avoid[0] < avoid[2] ? avoid[0] : avoid[2];

        gx = mx;
        gy = my;
        if (bx < by)
            gx += avoid[1] < avoid[3] ? 1 : -1;
        else
            gy += avoid[0] < avoid[2] ? -1 : 1;

        // The goal is the centre of the chosen neighbour tile, and the unit stops on arrival.
        setGoal((gx << 6) + 32, (gy << 6) + 32, true);
        planRoute();
    }

    /**
     * Stores a tile's geometry and texture source; the mirror flag and the fourth texture entry
     * are reset to 0, and the tables must already have a row for tileId.
     */
    public static void defineTile(short flags, 
        short tileId, 
        short width, 
        short height, 
        byte startIndex, 
        byte length, 
        short speed, 
        short mask, 
        short x, 
        short y)
    {
        tileTable[tileId][0] = flags;
        tileTable[tileId][1] = width;
        tileTable[tileId][2] = height;
        tileTable[tileId][3] = x;
        tileTable[tileId][4] = y;

        tileTextureIndex[tileId][0] = startIndex;
        tileTextureIndex[tileId][1] = length;
        tileTextureIndex[tileId][2] = 0;
        tileTextureIndex[tileId][3] = 0;
        tileKey[tileId] = mask;
    }
}
