package app.panorama.render;

import app.viewer.core.panorama.event.ProgressListener;
import app.viewer.core.panorama.text.MessageCatalog;
import app.viewer.core.panorama.tile.TileLoader;
import app.viewer.image.ImageBuffer;
import app.viewer.image.filter.TileBitmap;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Renders a tiled panorama image in spherical or cylindrical projection.
 *
 * <p>The visible part of the image is split into a grid of quads, one per
 * tile. The quad corners are rotated into view space, projected to the
 * screen and rasterized with bilinear texture lookups into the tiles
 * delivered by the tile loader.
 */
public class PanoramaRenderer extends RenderBase implements ProgressListener {

    /**
     * Maximum number of slices.
     */
    private static final int MAX_SLICES = 200;
    /**
     * Mask for offsets within 64-px tiles
     */
    private static final int TILE_MASK = 63;
    /**
     * The tile source; created by createLoader()
     */
    private TileLoader tileLoader = null;
    /**
     * The number of rows; set in computeLevel()
     */
    private float tilesHigh;
    /**
     * The number of columns; set in computeLevel()
     */
    private float tilesWide;
    /**
     * The first visible tile row; set in prepareFrame()
     */
    private int rowStart;
    /**
     * The first visible tile column; set in prepareFrame()
     */
    private int colStart;
    /**
     * The last visible tile row; set in prepareFrame()
     */
    private int rowEnd;
    /**
     * The last visible tile column; set in prepareFrame()
     */
    private int colEnd;
    /**
     * The current magnification level we shall work at
     */
    private int level;
    /**
     * The lowest level wider than 16 tiles
     */
    private int lowestLevel;
    /**
     * The tile size in pixels, 32 or 64
     */
    private int tileSize;
    /**
     * Two rows of slices, holding the top and bottom edges of a row of
     * quads; they are used alternately
     */
    private Slice[] sliceRowA = new Slice[MAX_SLICES];
    private Slice[] sliceRowB = new Slice[MAX_SLICES];
    /**
     * Cos and sine of yaw, pitch
     */
    private float cosYaw, sinYaw;
    private float cosPitch, sinPitch;
    /**
     * Horizontal projection scale: invTanHalfFov divided by the aspect
     * ratio
     */
    private float focalScale;
    /**
     * Precomputed value, 1/tan(fovY/2)
     */
    private float invTanHalfFov;
    /**
     * The highest level, as reported by the tile source
     */
    private int maxLevel = 0;
    /**
     * The pixel size of each level
     */
    private Dimension[] levelTileSizes = new Dimension[32];
    /**
     * The size of each level in tiles
     */
    private Dimension[] levelTileDims = new Dimension[32];
    /**
     * The fraction of the view width a level should fill
     */
    private float fillFactor = 0.7f;
    /**
     * Set when tiles still have to be requested again
     */
    private boolean pendingRedraw = false;
    /**
     * The pixels of the current tile
     */
    private int[] tilePixels;

    /**
     * CONSTRUCTOR for an uncorrected panorama view
     *
     * @param bundle Messages shown to the user
     * @param uuid   The context UUID
     */
    public PanoramaRenderer(MessageCatalog bundle, String uuid) {
        super(bundle, uuid);
    }

    /**
     * Renders the current view.
     *
     * @return The rendering; null in case of failure
     */
    protected synchronized Image renderFrame() {
        // The buffer and the view center and size are set only together, here. Once releaseImage
        // drops the buffer, the next frame picks up the current surface size.
        if (buffer == null) {
            buffer = new ImageBuffer(surface.width, surface.height);
            centerX = surface.width * 0.5f;
            centerY = surface.height * 0.5f;
            viewWidth = surface.width;
            viewHeight = surface.height;
        }
        try {
            // Prepare and compute framebuffer with the current view
            if (!prepareFrame())
                return null;

            // Mode 1 needs an extra pass
            if (config.getMode() == 1)
                applyMode();

            // Finish the frame
            buffer.finish();
        } catch (Exception e) {
            // Any exception during the frame gives null, the same as a failed prepareFrame.
            return null;
        }
        return buffer.image;
    }

    /**
     * Releases the off-screen image.
     */
    protected void releaseImage() {
        // Releasing also cancels and drops the tile loader. Level info stays cached because
        // maxLevel remains above 0, so a recreated loader is not asked for sizes again.
        if (buffer != null && buffer.image != null)
            buffer.image.flush();
        buffer = null;
        if (tileLoader != null) {
            tileLoader.cancel(true);
            tileLoader = null;
        }
    }

    /**
     * Computes the slices of 1 row of slices.
     *
     * @param slice  The current slices
     * @param rowIdx The row offset from rowStart
     */
    private void fillSliceRow(Slice[] slice, int rowIdx) {
        // Rows run up to rowEnd, which can be ceil(tilesHigh). The clamp keeps the last edge at
        // the image bottom; for example, tilesHigh 15.625 caps y at 15.625 rather than 16.
        float y = rowStart + rowIdx, phi, theta, s;
        int index = 0;
        if (y > tilesHigh)
            y = tilesHigh;

        // values 0..2 hold the direction on the unit sphere or cylinder, and 3..4 the grid
        // position scaled to 0..1. 5..7 are cleared here for projectSlices. One slice is written
        // per column from colStart to colEnd inclusive, so colEnd - colStart + 1 must stay within
        // MAX_SLICES.
        if (projection == 0) {
            // Linear interpolation between vertical pitch angle limits, with
            // compensation for y-down screen; horizontal interpolation
            // between longitude limits
            theta = (float) Math.PI / 2.0f
                    - (pitchStart
                    + ((pitchEnd - pitchStart) * y / tilesHigh));
            if (theta > Math.PI)
                theta = (float) Math.PI;
            s = (float) Math.sin(theta);

            for (int x = colStart; x <= colEnd; x++) {
                // A longitude range below 0.001 is treated as a full turn. For example, x =
                // tilesWide / 4 gives phi = PI/2, so values 0 and 2 become -s and 0.
                if ((lonEnd - lonStart) < 0.001f)
                    phi = (float) Math.PI * 2.0f * x / tilesWide;
                else
                    phi = lonStart + ((lonEnd - lonStart)
                            * x / tilesWide);
                if (phi > 2.0f * (float) Math.PI)
                    phi = 2.0f * (float) Math.PI;

                phi = clamp(phi, -2.0f * (float) Math.PI,
                        2.0f * (float) Math.PI);
                slice[index].values[0] = -s * (float) Math.sin(phi);
                slice[index].values[1] = (float) Math.cos(theta);
                slice[index].values[2] = s * (float) Math.cos(phi);
                slice[index].values[3] = clamp(x / tilesWide, 0.0f, 1.0f);
                slice[index].values[4] = clamp(y / tilesHigh, 0.0f, 1.0f);
                slice[index].values[5] = slice[index].values[6] = slice[index].values[7] = 0.0f;
                index++;
            }
        } else {
            // A cylinder point has unit radius, and its height is the tangent of the pitch,
            // interpolated linearly between the two limits.
            float tanTop = (float) Math.tan(pitchEnd),
                    tanBottom = (float) Math.tan(pitchStart);
            for (int x = colStart; x <= colEnd; x++) {
                if ((lonEnd - lonStart) < 0.001f)
                    phi = 2.0f * (float) Math.PI * x / tilesWide;
                else
                    phi = lonStart + ((lonEnd - lonStart)
                            * x / tilesWide);
                phi = clamp(phi, 0.0f, 2.0f * (float) Math.PI);
                slice[index].values[0] = (float) -Math.sin(phi);
                slice[index].values[2] = (float) Math.cos(phi);
                slice[index].values[1] = tanBottom + ((tanTop - tanBottom)
                        * y / tilesHigh);
                slice[index].values[3] = clamp(x / tilesWide, 0.0f, 1.0f);
                slice[index].values[4] = clamp(y / tilesHigh, 0.0f, 1.0f);
                slice[index].values[5] = slice[index].values[6] = slice[index].values[7] = 0.0f;
                index++;
            }
        }
    }

    /**
     * Prepares a new view.
     *
     * @return true on success
     */
    private synchronized boolean prepareFrame() {
        // loadLevelInfo returns false while there is no loader, so every tileLoader use below has
        // a loader.
        if (buffer == null)
            return false;

        if (buffer.height <= 0 || buffer.width <= 0) {
            return false;
        }
        // Query the level sizes from the tile source
        if (!loadLevelInfo())
            return false;

        // Start the tile loader
        tileLoader.setPriority(1);
        tileLoader.start();

        // applyFov runs first because fovY is read right after it.
        applyFov(fovY);
        // Reject images that are too narrow
        if (imageWidth < 500) {
            fail(text("iip06"), text("iip07"));
            return false;
        }
        invTanHalfFov = 1.0f / (float) Math.tan(fovY * 0.5f);
        // For an 800x600 buffer, the ratio is 400/300, so focalScale = 0.75 * invTanHalfFov.
        focalScale = invTanHalfFov / (centerX / centerY);

        // Bottom left
        float[] bl = new float[2];
        // Bottom right
        float[] br = new float[2];
        // Top right
        float[] tr = new float[2];
        // Top left
        float[] tl = new float[2];
        // Bottom-(mid-x)
        float[] bx = new float[2];
        // Top-(mid-x)
        float[] tx = new float[2];

        float bottomV, topV, leftU, rightU;
        int multiSpan = 0;

        sampleUv(0, buffer.height - 1, bl);
        sampleUv(buffer.width / 2, buffer.height, bx);
        sampleUv(buffer.width, buffer.height, br);
        sampleUv(buffer.width, 0, tr);
        sampleUv(buffer.width / 2, 0, tx);
        sampleUv(0, 0, tl);

        // Visible texture extent from the sampled screen points
        bottomV = Math.max(Math.max(bx[1], br[1]), tr[1]);
        topV = Math.min(Math.min(tx[1], tr[1]), br[1]);
        leftU = Math.min(bl[0], tl[0]);
        rightU = Math.max(br[0], tr[0]);
        // If the two samples on one edge differ by more than half the image in u, that edge
        // crosses the u = 0/1 seam. The larger value then marks the start of the visible span.
        if ((Math.max(bl[0], tl[0]) - Math.min(bl[0], tl[0])) > 0.5f) {
            // The left edge crosses the horizontal wrap
            leftU = Math.max(bl[0], tl[0]);
        } else if ((Math.max(br[0], tr[0]) - Math.min(br[0], tr[0])) > 0.5f) {
            rightU = Math.min(br[0], tr[0]);
        }
        // A start past the end means the visible span wraps. It is drawn as two runs, [colStart,
        // last column] and [0, colEnd].
        if (leftU > rightU)
            multiSpan = 1;

        // In spherical mode, a view whose top and bottom centers differ
        // in u covers the full width up to the top or bottom
        if ((projection == 0) && (tx[0] > bx[0] + 0.1f || tx[0] < bx[0] - 0.1f)) {
            // Positive pan extends the range to the top (v = 0), and negative pan to the bottom (v
            // = 1).
            if (pan > 0.0f) {
                rightU = 1.0f;
                leftU = 0.0f;
                topV = 0.0f;
            } else if (pan < 0.0f) {
                rightU = 1.0f;
                leftU = 0.0f;
                bottomV = 1.0f;
            }
        }

        // Clamp to [0, 1]
        bottomV = clamp(bottomV, 0.0f, 1.0f);
        topV = clamp(topV, 0.0f, 1.0f);
        leftU = clamp(leftU, 0.0f, 1.0f);
        rightU = clamp(rightU, 0.0f, 1.0f);

        // Choose the level and tile size
        computeLevel();

        int rowCount = (int) Math.ceil(tilesHigh),
                colCount = (int) Math.ceil(tilesWide);

        if (multiSpan == 1) {
            // A margin of one tile is added on each side and clamped to the grid. For example,
            // topV 0.3 and bottomV 0.6 with tilesHigh 16 give rows 3 to 11.
            rowStart = (int) (topV * tilesHigh);
            rowStart--;
            rowStart = clamp(rowStart, 0, rowCount);
            colStart = (int) (leftU * tilesWide);
            colStart--;
            colStart = clamp(colStart, 0, colCount);
            rowEnd = (int) (Math.ceil(bottomV * tilesHigh));
            rowEnd++;
            rowEnd = clamp(rowEnd, 0, rowCount);
            // The first run always reaches the right edge of the image.
            colEnd = (int) Math.ceil(tilesWide);
            {
                // The second drawTiles overwrites colStart and colEnd, and the first run is still
                // needed for the dirty region below.
                int storeColStart = colStart, storeColEnd = colEnd;
                drawTiles();
                colStart = 0;
                colEnd = (int) (Math.ceil(rightU * tilesWide));
                colEnd++;
                colEnd = clamp(colEnd, 0, colCount);
                drawTiles();
                {
                    // Tiles are requested again only if some tile reported state 2, and never
                    // during an interactive animation.
                    if (pendingRedraw && !(interacting && animating)) {
                        // Grid indices count 32-px cells, and the loader counts 64-px tiles. (n +
                        // 1) / 2 converts them, so cell 7 becomes tile 4.
                        if (tileSize == 32) {
                            rowStart = (rowStart + 1) / 2;
                            colStart = (colStart + 1) / 2;
                            rowEnd = (rowEnd + 1) / 2;
                            colEnd = (colEnd + 1) / 2;
                            storeColStart = (storeColStart + 1) / 2;
                            storeColEnd = (storeColEnd + 1) / 2;
                        }
                        // Without partialUpdate, whole rows are requested across the full level
                        // width.
                        Rectangle reg = new Rectangle(0, rowStart,
                                levelTileDims[level].width, rowEnd - rowStart);
                        // Cancel the pending requests of the tile loader
                        tileLoader.cancel(true);
                        if (partialUpdate) {
                            reg.x = clamp(storeColStart, 0,
                                    levelTileDims[level].width);
                            reg.width = clamp(
                                    storeColEnd - storeColStart,
                                    0, levelTileDims[level].width - reg.x);
                            // The first run is marked dirty. The request below then covers the
                            // second run, [0, colEnd).
                            tileLoader.markDirty(level, reg);
                            reg.x = 0;
                            reg.width = clamp(
                                    colEnd, 0, levelTileDims[level].width);
                        }
                        // Request the tiles of this region
                        tileLoader.requestTiles(level, reg);
                    }
                }
            }

        } else {
            rowStart = (int) (topV * tilesHigh);
            rowStart--;
            rowStart = clamp(rowStart, 0, rowCount);
            colStart = (int) (leftU * tilesWide);
            colStart--;
            colStart = clamp(colStart, 0, colCount);
            rowEnd = (int) (Math.ceil(bottomV * tilesHigh));
            rowEnd++;
            rowEnd = clamp(rowEnd, 0, rowCount);
            colEnd = (int) (Math.ceil(rightU * tilesWide));
            colEnd++;
            colEnd = clamp(colEnd, 0, colCount);
            drawTiles();

            {
                if (pendingRedraw && !(interacting && animating)) {
                    if (tileSize == 32) {
                        rowStart = (rowStart + 1) / 2;
                        colStart = (colStart + 1) / 2;
                        rowEnd = (rowEnd + 1) / 2;
                        colEnd = (colEnd + 1) / 2;
                    }
                    Rectangle reg = new Rectangle(0, rowStart,
                            levelTileDims[level].width, rowEnd - rowStart);
                    // Cancel the pending requests of the tile loader
                    tileLoader.cancel(true);
                    if (partialUpdate) {
                        reg.x = clamp(colStart, 0, levelTileDims[level].width);
                        reg.width = clamp(colEnd - colStart,
                                0, levelTileDims[level].width - reg.x);
                    }
                    // Request the tiles of this region
                    tileLoader.requestTiles(level, reg);
                }
            }
        }
        // Cleared after the request pass, so only the tile states seen by the next frame decide
        // whether it requests again.
        pendingRedraw = false;
        return true;
    }

    /**
     * Draws the tile slices.
     */
    private void drawTiles() {
        int x;
        Quad quad = new Quad();
        int[] tile = new int[4];
        Slice[] topSlice, botSlice;

        // An empty row or column range draws nothing.
        if (rowEnd - rowStart <= 0)
            return;
        if (colEnd - colStart <= 0)
            return;

        // Setup 2 slice arrays and project the current row.
        // The arrays are alternately filled below
        topSlice = sliceRowA;
        botSlice = sliceRowB;
        // The top edge is computed once. Each row then computes only its bottom edge, and the two
        // arrays swap at the end, so the last filled array becomes the next top edge.
        fillSliceRow(topSlice, 0);
        // count is the last index, so colEnd - colStart + 1 corner slices border colEnd - colStart
        // quads.
        projectSlices(topSlice, colEnd - colStart);

        for (int y = 0; y < rowEnd - rowStart; y++) {
            // Set up the bottom slices of the grid we project
            fillSliceRow(botSlice, y + 1);
            projectSlices(botSlice, colEnd - colStart);
            // projectSlices leaves slices with depth 0.01 or less unprojected. Any quad touching
            // one is therefore skipped rather than drawn from raw coordinates.
            for (x = 0; x < colEnd - colStart; x++) {
                // Skip quads with a corner behind the viewer
                if (botSlice[x].values[7] < 0.01f ||
                        botSlice[x + 1].values[7] < 0.01f ||
                        topSlice[x].values[7] < 0.01f ||
                        topSlice[x + 1].values[7] < 0.01f)
                    ; // do nothing
                else if ((botSlice[x].values[5] > 1.0f && botSlice[x + 1].values[5] > 1.0f &&
                        topSlice[x].values[5] > 1.0f && topSlice[x + 1].values[5] > 1.0f) ||
                        (botSlice[x].values[5] < -1.0f && botSlice[x + 1].values[5] < -1.0f &&
                                topSlice[x].values[5] < -1.0f && topSlice[x + 1].values[5] < -1.0f) ||
                        (botSlice[x].values[6] > 1.0f && botSlice[x + 1].values[6] > 1.0f &&
                                topSlice[x].values[6] > 1.0f && topSlice[x + 1].values[6] > 1.0f) ||
                        (botSlice[x].values[6] < -1.0f && botSlice[x + 1].values[6] < -1.0f &&
                                topSlice[x].values[6] < -1.0f && topSlice[x + 1].values[6] < -1.0f))
                    ; // quads are entirely out of view
                else {
                    // Copy the top and bottom slice into the quad.
                    quad.corners[0][0] = botSlice[x].values[5];
                    quad.corners[0][1] = botSlice[x].values[6];
                    quad.corners[1][0] = botSlice[x + 1].values[5];
                    quad.corners[1][1] = botSlice[x + 1].values[6];
                    quad.corners[2][0] = topSlice[x + 1].values[5];
                    quad.corners[2][1] = topSlice[x + 1].values[6];
                    quad.corners[3][0] = topSlice[x].values[5];
                    quad.corners[3][1] = topSlice[x].values[6];
                    // Tile reference: level, column, row
                    tile[0] = level;
                    tile[1] = x + colStart;
                    tile[2] = y + rowStart;
                    // With 32-px tiles the grid is twice as fine, so two cells share one 64-px
                    // tile; column 5 maps to tile 2.
                    if (tileSize == 32) {
                        tile[1] /= 2;
                        tile[2] /= 2;
                    }
                    // tile is read back after the lookup (tile[3] here, tile[0] in
                    // computeTileUvs), so the column and row that were requested are kept apart.
                    int column = tile[1], row = tile[2];
                    // Fetch the tile's pixels; this may also request the tile
                    tilePixels = tileLoader.getTileRef
                            (tile, !(interacting && animating));
                    // A state of 2 asks for another request pass
                    if (tile[3] == 2)
                        pendingRedraw = true;
                    // Texture coordinates of the quad corners
                    computeTileUvs(quad, tile, column, row);
                    if (tileSize < 64) // 32-px tiles
                        padTileEdges(quad, tile, x + colStart, y + rowStart);

                    rasterizeQuad(quad);
                }
            }
            // After an even row, array B holds the bottom edge just filled, so B becomes the top
            // edge.
            if ((y & 0x1) == 0x0) {
                // even rows
                topSlice = sliceRowB;
                botSlice = sliceRowA;
            } else {
                // odd rows
                topSlice = sliceRowA;
                botSlice = sliceRowB;
            }
        }
    }

    /**
     * Rasterizes a projected quad scanline by scanline, walking its left
     * and right edges downwards.
     *
     * @param quad The quad to be rasterized
     */
    private void rasterizeQuad(Quad quad) {
        float minX, maxX, minY, maxY;
        int botCorner, topCorner, numCorners = 4, curY, rightNext = 0, leftNext = 0;
        int leftCorner, rightCorner;

        // These sentinels are replaced by any real corner coordinate.
        minY = 1000000.0f;
        minX = 1000000.0f;
        maxX = -1000000.0f;
        maxY = -1000000.0f;
        botCorner = 0;
        // Transform to image space, scale the texture coordinates to
        // texels and find min/max x/y.
        for (int i = 0; i < numCorners; i++) {
            // From normalized viewing space to image space (y-down)
            quad.corners[i][0] = (quad.corners[i][0] * centerX) + centerX;
            quad.corners[i][1] = (-quad.corners[i][1] * centerY) + centerY;
            // Texture coordinates 0..1 become texel positions 0..63, which keeps the +1 neighbour
            // for bilinear lookups inside the 64-texel tile.
            quad.corners[i][2] *= TILE_MASK;
            quad.corners[i][3] *= TILE_MASK;

            if (quad.corners[i][0] < minX)
                minX = quad.corners[i][0];
            if (quad.corners[i][0] > maxX)
                maxX = quad.corners[i][0];
            // botCorner starts at the corner with the smallest screen y, where scanning begins.
            if (quad.corners[i][1] < minY) {
                minY = quad.corners[i][1];
                botCorner = i;
            }
            if (quad.corners[i][1] > maxY)
                maxY = quad.corners[i][1];
        }
        // Skip quads entirely outside the view
        if (minX > viewWidth)
            return;
        if (minY > viewHeight)
            return;
        if (maxX < 0)
            return;
        if (maxY < 0)
            return;
        topCorner = botCorner;
        leftCorner = botCorner;
        rightCorner = botCorner;
        // First scanline at or below minY
        curY = (int) (minY - 0.5f);
        if (minY - 0.5f > 0)
            curY++;
        leftNext = curY - 1;
        rightNext = leftNext;
        // The left chain walks corner indices downward and the right chain walks them upward. Each
        // step uses up one of the four corners, and the scan ends when all are used or the buffer
        // bottom is passed.
        while (numCorners > 0) {
            while (leftNext <= curY && numCorners > 0) {
                numCorners--;
                // leftPos and leftStep then hold the edge's x, u and v
                // at the current scanline
                leftCorner--;
                if (leftCorner < 0)
                    leftCorner = 3;
                lerpSpan(quad.corners[botCorner],
                        quad.corners[leftCorner], leftPos, leftStep, curY);
                // The scanline at which this edge ends and the next corner takes over. The
                // decrement rounds negative values downward.
                leftNext = (int) (quad.corners[leftCorner][1] + 0.5f);
                if (quad.corners[leftCorner][1] + 0.5f < 0)
                    leftNext--;
                botCorner = leftCorner;
            }
            while (rightNext <= curY && numCorners > 0) {
                numCorners--;
                rightCorner++;
                if (rightCorner >= 4)
                    rightCorner = 0;
                lerpSpan(quad.corners[topCorner],
                        quad.corners[rightCorner], rightPos, rightStep, curY);
                rightNext = (int) (quad.corners[rightCorner][1] + 0.5f);
                if (quad.corners[rightCorner][1] + 0.5f < 0)
                    rightNext--;
                topCorner = rightCorner;
            }
            // Spans are drawn until either edge reaches its end corner. Lines above the buffer are
            // stepped over but not drawn.
            while (curY < leftNext && curY < rightNext && curY < buffer.height) {
                if (curY >= 0) {
                    if (leftPos[0] < rightPos[0])
                        drawScanline(curY, leftPos, rightPos);
                    else
                        drawScanline(curY, rightPos, leftPos);
                }
                curY++;
                leftPos[0] += leftStep[0];
                rightPos[0] += rightStep[0];
                leftPos[1] += leftStep[1];
                rightPos[1] += rightStep[1];
                leftPos[2] += leftStep[2];
                rightPos[2] += rightStep[2];
            }
            if (curY >= buffer.height)
                break;
        }
    }

    /**
     * Copies level information from the tile source to local
     * fields maxLevel, levelTileSizes and levelTileDims.
     *
     * @return true on success
     */
    private boolean loadLevelInfo() {
        // A missing loader (failed createLoader) makes every prepareFrame fail.
        if (tileLoader == null)
            return false;

        // Get size, tile size, and level dimensions from tile source.
        if (maxLevel > 0)
            return true;
        Dimension size = new Dimension();
        if (!tileLoader.getSize(size))
            return false;
        imageWidth = size.width;
        imageHeight = size.height;
        maxLevel = tileLoader.getMaxLevel();
        if (maxLevel <= 0)
            return false;

        for (int i = maxLevel; i >= 0; i--) {
            levelTileSizes[i] = tileLoader.getTileSize(i);
            levelTileDims[i] = tileLoader.getLevelDims(i);
        }
        level = maxLevel;

        // Walk down to the first level at most 16 tiles wide and take the
        // level above it
        for (; level >= 0; level--) {
            // If every level is wider than 16 tiles, level ends at -1, and so does lowestLevel.
            if (levelTileDims[level].width > 16)
                continue;
            if (level < maxLevel)
                level++;
            break;
        }
        lowestLevel = level;
        return true;
    }

    @Override
    public void refresh() { scheduleRepaint(); }

    /**
     * Implement interface ProgressListener; schedules a repaint.
     *
     * @param count Passed by the tile loader; not used
     */
    @Override
    public void requestRepaint(int count) {
        scheduleRepaint();
    }

    /**
     * Does nothing.
     */
    @Override
    public void onIdle() {}

    /**
     * Apply limits to view angles.
     */
    @Override
    public void clampViewAngles() {
        if (projection == 1) {
            // Cylindrical rows use tan(pitchStart) and tan(pitchEnd), so the limits keep those
            // values finite.
            if (pitchEnd < -1.4137167f)
                pitchEnd = -1.4137167f;
            if (pitchStart > 1.4137167f)
                pitchStart = 1.4137167f;
        }
        super.clampViewAngles();
    }

    /**
     * Creates the tile loader used by this renderer.
     */
    @Override
    protected void createLoader() {
        try {
            // This renderer serves as both listener arguments. On failure the loader stays null,
            // and frames fail until a later ensureLoaderReady creates one.
            tileLoader = new TileLoader(context, settings.tileBase, this, this, 120);
        } catch (Exception e) {
            reportError(e.getMessage());
            tileLoader = null;
        }
    }

    /**
     * Does nothing.
     */
    @Override
    protected void onCreate() {}

    /**
     * Allocates the slices of this view.
     */
    public void allocateBuffers() {
        super.allocateBuffers();

        // Only projections 0 and 1 are drawn. For any other value the slice arrays stay unfilled.
        if (projection != 0 &&
                projection != 1) {
            fail(text("iip04"), text("iip05"));
            return;
        }

        for (int i = 0; i < MAX_SLICES; i++) {
            sliceRowA[i] = new Slice();
            sliceRowB[i] = new Slice();
        }
    }

    /**
     * Creates the tile loader if there is none yet.
     */
    protected synchronized void ensureLoaderReady() {
        // The loader must exist before the base class readies anything that relies on it.
        if (tileLoader == null) createLoader();
        super.ensureLoaderReady();
    }

    // ---------------------------------------------------------- //

    /**
     * Draws a scanline. The scanline is clipped against the buffer width.
     *
     * @param y The current scanline
     * @param l The x, u and v at the left edge
     * @param r The x, u and v at the right edge
     */
    private void drawScanline(int y, float[] l, float[] r) {
        int x, index, rightX, texel;
        float span, mul, startOffset;

        TileBitmap filter;

        // Pixel-center rounding picks the first pixel whose center x + 0.5 is at or right of l[0].
        // With l[0] = 3.2, x is 3.
        x = (int) (l[0] - 0.5f);
        if (l[0] - 0.5f > 0)
            x++;
        rightX = (int) (r[0] - 0.5f);
        // Casting truncates toward zero, so negatives are stepped down to round toward minus
        // infinity. With r[0] = 7.4, rightX is 6.
        if (r[0] - 0.5f < 0)
            rightX--;
        if (x > rightX)
            return;
        if (x < 0)
            x = 0;
        if (rightX >= buffer.width)
            rightX = buffer.width - 1;
        span = r[0] - l[0];
        // Guards the division below against zero.
        if (span == 0.0f)
            span = 1.0f;
        // u and v are sampled at the first pixel center, not at the edge itself.
        startOffset = x + 0.5f - l[0];
        mul = 1.0f / span;
        stepVec[1] = (r[1] - l[1]) * mul;
        stepVec[2] = (r[2] - l[2]) * mul;
        posVec[1] = l[1] + (startOffset * stepVec[1]);
        posVec[2] = l[2] + (startOffset * stepVec[2]);
        // Texture coordinates in 16.16 fixed point
        int u = (int) (posVec[1] * 65536.0f),
                v = (int) (posVec[2] * 65536.0f);
        // For example, u 10.5 becomes 688128, whose upper 16 bits give texel column 10.
        int deltaU = (int) (stepVec[1] * 65536.0f),
                deltaV = (int) (stepVec[2] * 65536.0f);

        int rowOffset = buffer.width * y;
        // Texel index within the 64x64 tile
        texel = ((v >>> 16) << 6) + (u >>> 16);
        filter = tileLoader.getTileBitmap();
        boolean filtered = filter != null && filter.getCount() > 0;
        index = rowOffset + x;
        // 4096 is 64 * 64, so the span stops once its lookup leaves the tile.
        for (int px = x; px <= rightX && texel < 4096; px++) {
            // Bilinear filtering reads texel + 1, + 64 and + 65, so it is only used below column
            // and row 63. At 62/62 the index is 4030, and + 65 gives 4095.
            if (u >> 16 < TILE_MASK && v >> 16 < TILE_MASK) {
                // Bilinear interpolation between 4 neighbouring texels
                int fracU = u & 0xffff;
                int top = RenderBase.lerpRgb(tilePixels[texel], tilePixels[texel + 1], fracU);
                int bottom = RenderBase.lerpRgb(tilePixels[texel + 64], tilePixels[texel + 65], fracU);
                buffer.pixels[index] = RenderBase.lerpRgb(top, bottom, v & 0xffff);
            } else {
                buffer.pixels[index] = tilePixels[texel];
            }
            if (filtered)
                buffer.pixels[index] = filter.filterRGB(0, 0, buffer.pixels[index]);
            u += deltaU;
            v += deltaV;
            texel = ((v >>> 16) << 6) + (u >>> 16);
            index++;
        }
    }

    /**
     * Updates the view angle and the sines and cosines of yaw and pitch.
     *
     * @param wc The view vector
     */
    @Override
    public void updateAngles(float[] wc) {
        super.updateAngles(wc);
        // projectSlices reads only these cached values, so they must be refreshed whenever yaw or
        // pitch change.
        cosYaw = (float) Math.cos(yaw);
        sinYaw = (float) Math.sin(yaw);
        cosPitch = (float) Math.cos(pitch);
        sinPitch = (float) Math.sin(pitch);
    }

    /**
     * Decides a magnification level by dividing the visible image width by
     * powers of 2 until the view size is reached. The width is measured
     * with component 0 of the view vector cleared.
     */
    private void computeLevel() {
        float[] src = new float[3], dst = new float[3];

        float minU, maxU, curImageWidthInPixels;
        boolean multiSpan = false;

        // Small images use 32-px tiles
        if (imageWidth <= 3000)
            tileSize = 32;
        else
            tileSize = 64;

        // updateAngles changes the cached angles here, and they are restored at the end before any
        // slice is projected.
        computeViewVector(src);
        dst[0] = 0.0f;
        dst[1] = src[1];
        dst[2] = src[2];
        // Update member fields yaw, pitch pre-calculations
        updateAngles(dst);

        float[] bl = new float[2];
        float[] br = new float[2];
        float[] tr = new float[2];
        float[] tl = new float[2];

        sampleUv(0, buffer.height - 1, bl);
        sampleUv(buffer.width, buffer.height, br);
        sampleUv(buffer.width, 0, tr);
        sampleUv(0, 0, tl);

        minU = Math.min(bl[0], tl[0]);
        maxU = Math.max(br[0], tr[0]);
        if ((Math.max(bl[0], tl[0]) - Math.min(bl[0], tl[0])) > 0.5f) {
            // The left edge crosses the horizontal wrap
            minU = Math.max(bl[0], tl[0]);
        } else if ((Math.max(br[0], tr[0]) - Math.min(br[0], tr[0])) > 0.5f) {
            maxU = Math.min(br[0], tr[0]);
        }
        minU = clamp(minU, 0.0f, 1.0f);
        maxU = clamp(maxU, 0.0f, 1.0f);
        if (minU > maxU)
            multiSpan = true;
        // When the view wraps, the visible width is maxU + 1 - minU. With minU 0.9 and maxU 0.1,
        // that is 0.2 * imageWidth.
        if (multiSpan)
            curImageWidthInPixels = (maxU - minU + 1.0f) * imageWidth;
        else
            curImageWidthInPixels = (maxU - minU) * imageWidth;
        // Halve the visible width per level until it fits the view
        level = maxLevel;
        // Example with a 1000-px view (threshold 700): a width of 2000 halves to 1000 and then to
        // 500, below 700. The loop then steps back up one level, where the width is 1000.
        if (curImageWidthInPixels > viewWidth * fillFactor) {
            for (level = maxLevel; level >= 3; level--) {
                if (curImageWidthInPixels < viewWidth * fillFactor) {
                    if (level < maxLevel)
                        level++;
                    break;
                }
                curImageWidthInPixels /= 2.0f;
                if (level == lowestLevel)
                    break;
                // Each level stepped down doubles tileSize, and the clamp keeps it at 32 or 64.
                tileSize = tileSize * 2;
            }
            tileSize = clamp(tileSize, 32, 64);
        }
        // Grid counts are pixel size / 64, doubled for 32-px cells. A 1000-px level gives 15.625
        // tiles, or 31.25 cells.
        tilesHigh = levelTileSizes[level].height / 64.0f;
        tilesWide = levelTileSizes[level].width / 64.0f;
        if (tileSize == 32) {
            tilesHigh *= 2.0f;
            tilesWide *= 2.0f;
        }
        // Restore the actual view
        updateAngles(src);
    }

    /**
     * Pads edges of 32-px tiles by shifting texture coordinates by half a
     * tile, scaled to the level of the tile.
     *
     * @param quad The current quadrilateral
     * @param tile The tile reference
     * @param column The tile column at the current level
     * @param row The tile row at the current level
     */
    private void padTileEdges(Quad quad,
                              int[] tile, int column, int row) {
        float halfTile;

        if (tileSize == 32) {
            // halfTile is 0.5 at the tile's own level and 0.25 one level coarser.
            halfTile = 0.5f / (float) Math.pow(2, level - tile[0]);
            // An odd cell shows the right half, so the left corners move in by halfTile. An even
            // cell shows the left half, so its right corners are capped.
            if ((column & 0x1) == 0x1) {
                // [2] coordinates (odd columns only)
                quad.corners[0][2] += halfTile;
                quad.corners[3][2] += halfTile;
            } else if (quad.corners[1][2] > quad.corners[0][2] + halfTile) {
                quad.corners[1][2] = quad.corners[0][2] + halfTile;
                quad.corners[2][2] = quad.corners[0][2] + halfTile;
            }

            if ((row & 0x1) == 0x1) {
                // [3] coordinates (odd rows only)
                quad.corners[2][3] += halfTile;
                quad.corners[3][3] += halfTile;
            } else if (quad.corners[0][3] > quad.corners[2][3] + halfTile) {
                quad.corners[0][3] = quad.corners[2][3] + halfTile;
                quad.corners[1][3] = quad.corners[2][3] + halfTile;
            }
        }
    }

    /**
     * Computes the texture coordinates of the quad corners, for a tile of
     * the current level or of a coarser level.
     *
     * @param quad   The current quadrilateral
     * @param tile   The tile reference
     * @param column The tile column at the current level
     * @param row    The tile row at the current level
     */
    private void computeTileUvs(Quad quad,
                                int[] tile, int column, int row) {
        float tu, tv;
        float sx, sy;
        boolean flagEndTileRow, flagEndTileCol;

        flagEndTileCol = (column == levelTileDims[level].width - 1);
        flagEndTileRow = (row == levelTileDims[level].height - 1);

        if (tile[0] == level) {
            // corner 0 [2] is 0.0
            quad.corners[0][2] = 0.0f;
            // Corner order is 0 bottom-left, 1 bottom-right, 2 top-right, 3 top-left, with v
            // running from 0 at the top to 1 at the bottom. A 1000-px high level ends with 1000 &
            // 63 = 40 rows, so v is 40/64.
            if (flagEndTileRow && (levelTileSizes[level].height & TILE_MASK) > 0)
                quad.corners[0][3] = ((levelTileSizes[level].height
                        & TILE_MASK) / 64.0f);
            else
                quad.corners[0][3] = 1.0f;

            // A partial last column stops one texel (1/64) short. With width 1000, that is 39/64.
            if (flagEndTileCol && (levelTileSizes[level].width & TILE_MASK) > 0)
                quad.corners[1][2] = ((levelTileSizes[level].width
                        & TILE_MASK) / 64.0f) - (0.5f / 32.0f);
            else
                quad.corners[1][2] = 1.0f;

            // corner 1 [3] is corner 0 [3]
            quad.corners[1][3] = quad.corners[0][3];

            // corner 2 is [2] offset is corner 1[2] offset, [3] is 0.0f
            quad.corners[2][2] = quad.corners[1][2];
            quad.corners[2][3] = 0.0f;

            // corner 3 is [2] 0.0f, [3] is 0.0f
            quad.corners[3][2] = 0.0f;
            quad.corners[3][3] = 0.0f;
        } else if (tile[0] < level) {
            float fullHeight = levelTileSizes[maxLevel].height;
            float fullWidth = levelTileSizes[maxLevel].width;
            float levelHeight = levelTileSizes[level].height;
            float levelWidth = levelTileSizes[level].width;
            float coarseHeight = levelTileSizes[tile[0]].height;
            float coarseWidth = levelTileSizes[tile[0]].width;

            // For example, with full width 4096, this level 4096 and the coarse level 2048, column
            // 3 covers 192..256 / 4096. Coarse tile 1 covers 128..256 / 4096, so u runs 0.5 to
            // 1.0.
            float levelScaleU = fullWidth / levelWidth;
            float levelScaleV = fullHeight / levelHeight;

            float coarseScaleU = fullWidth / coarseWidth;
            float coarseScaleV = fullHeight / coarseHeight;

            // Span of the coarser tile in full image coordinates
            float coarseLeft = tile[1] * 64 * coarseScaleU / fullWidth;
            float coarseTop = tile[2] * 64 * coarseScaleV / fullHeight;
            float coarseRight = (tile[1] + 1) * 64
                    * coarseScaleU / fullWidth;
            float coarseBottom = (tile[2] + 1) * 64
                    * coarseScaleV / fullHeight;

            // Span of the current tile in full image coordinates
            float tileLeft = column * 64 * levelScaleU / fullWidth;
            if (flagEndTileCol)
                sx = 1.0f;
            else
                sx = (column + 1) * 64 * levelScaleU / fullWidth;

            float tileTop = row * 64 * levelScaleV / fullHeight;
            if (flagEndTileRow)
                sy = 1.0f;
            else
                sy = (row + 1) * 64 * levelScaleV / fullHeight;

            // Clamp the current tile's span into the coarser tile's span
            tu = clamp(tileLeft, coarseLeft, coarseRight);
            tv = clamp(tileTop, coarseTop, coarseBottom);
            sx = clamp(sx, tu, coarseRight);
            sy = clamp(sy, tv, coarseBottom);

            quad.corners[3][2] = (tu - coarseLeft) / (coarseRight - coarseLeft);
            quad.corners[3][3] = (tv - coarseTop) / (coarseBottom - coarseTop);
            quad.corners[2][2] = (sx - coarseLeft) / (coarseRight - coarseLeft);
            if (flagEndTileCol && (levelTileSizes[tile[0]].width & TILE_MASK) > 0) {
                // Last, partial column of the coarser level
                quad.corners[2][2] = (((levelTileSizes[tile[0]].width
                        & TILE_MASK) - 1.5f) / 64.0f);
                // Widths with fewer than 2 pixels in the last tile would give a negative u.
                if (quad.corners[2][2] < 0.0f)
                    quad.corners[2][2] = 0.0f;
            }
            quad.corners[2][3] = quad.corners[3][3];
            quad.corners[1][3] = (sy - coarseTop) / (coarseBottom - coarseTop);
            quad.corners[1][2] = quad.corners[2][2];
            quad.corners[0][2] = (tu - coarseLeft) / (coarseRight - coarseLeft);
            quad.corners[0][3] = quad.corners[1][3];
        }
    }

    /**
     * Rotates slices into view space and projects them; values 5 and 6
     * receive the projected x and y, value 7 the depth.
     *
     * @param slice Slices to be transformed
     * @param count The index of the last slice to transform
     */
    private void projectSlices(Slice[] slice, int count) {
        for (int i = 0; i <= count; i++) {
            float t, t2;
            // Rotate around y-axis
            slice[i].values[5] = -(cosYaw * slice[i].values[0] + sinYaw *
                    slice[i].values[2]);
            slice[i].values[6] = slice[i].values[1];
            slice[i].values[7] = cosYaw * slice[i].values[2] - sinYaw *
                    slice[i].values[0];
            // Rotate around x-axis
            t = slice[i].values[6];
            t2 = slice[i].values[7];
            slice[i].values[6] = cosRoll * t - sinRoll * t2;
            slice[i].values[7] = cosRoll * t2 + sinRoll * t;
            // Rotate around z-axis
            t = slice[i].values[5];
            t2 = slice[i].values[6];
            slice[i].values[5] = cosPitch * t - sinPitch * t2;
            slice[i].values[6] = cosPitch * t2 + sinPitch * t;
            // Points with depth 0.01 or less are not divided and keep their rotated values;
            // drawTiles skips quads that use them.
            if (slice[i].values[7] > 0.01f) {
                slice[i].values[5] = slice[i].values[5] *
                        focalScale / slice[i].values[7];
                slice[i].values[6] = slice[i].values[6] *
                        invTanHalfFov / slice[i].values[7];
            }
        }
    }
}
