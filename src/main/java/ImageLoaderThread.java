import javax.microedition.lcdui.Image;

/**
 * Thread that loads images for the game. It was created to image loading 
 * to be background process.
 */
class ImageLoaderThread extends Thread {

    /// @brief Reference to the game engine.
    private final PuzzleEngine engine;

    
    
    
    
    /**
     * Constructor.
     * 
     * Stores the engine reference.
     * 
     * @param engine The game engine.
     */
    ImageLoaderThread(PuzzleEngine engine) {
        this.engine = engine;
    }
    
    /**
     * Runs the task.
     * 
     * Loads the source image and the skin, builds one image per tile and
     * releases the temporal data.
     */
    public void run() {
        // Load source image data and its palette
        engine.sourcePixels = engine.loadRaw(
                "/0" + Integer.toString(engine.imageNumber) + ".raw", engine.sourceDataLength);
        engine.sourcePalette = engine.loadPalette(
                "/0" + Integer.toString(engine.imageNumber) + ".p");

        // The skin file holds body, edges and frame back to back, and each offset is the sum of
        // the lengths before it. With borderSize 2, tileHeight 20 and tileWidth 20, the body is
        // (10 + 48) * 20 = 1160 and the edges are (20 + 64) * 22 = 1848, so the frame starts at
        // 3008.
        int skinTilesetRgbLength = (5 * engine.borderSize +
                3 * (engine.tileHeight - 2 * engine.borderSize)) * engine.tileWidth;
        int skinTilesetPalLength = (10 * engine.borderSize +
                4 * (engine.tileHeight - 2 * engine.borderSize)) *
                (engine.tileWidth + engine.borderSize);
        // Width and height are joined with no separator, so 20 and 20 give "/a2020.raw".
        String skinFileName = "/a" +
                Integer.toString(engine.tileWidth) +
                Integer.toString(engine.tileHeight) +
                ".raw";
        
        // Load theme and skin 
        engine.skinBody = engine.loadResource(skinFileName, 
                0, skinTilesetRgbLength);
        engine.skinEdges = engine.loadResource(skinFileName, 
                skinTilesetRgbLength, skinTilesetPalLength);
        engine.skinFrame = engine.loadResource(skinFileName, 
                skinTilesetRgbLength + skinTilesetPalLength, (5 * engine.borderSize + 1 * (engine.tileHeight - 2 * engine.borderSize)) * (engine.tileWidth + engine.borderSize + engine.borderSize));
        engine.tileImages = new Image[engine.tileCount];
        int idx = 0;

        // Create one image per tile of the source image
        int y = 0;
        // idx runs row by row, while tileShapes is indexed [column][row].
        for (int j = 0; j < engine.tileRows; j++) {
            int x = 0;
            for (int i = 0; i < engine.tileColumns; i++) {
                // loadProgress counts tiles from 1, so it equals tileCount after the last tile.
                PuzzleEngine.loadProgress = idx + 1;
                
                // The mask must be built first: extractTile below reads engine.tileMask for this
                // tile.
                engine.buildTileMask(engine.tileShapes[i][j], i, j);
                // The copy origin moves back by the shape's offset in border units. An offset of 1
                // with borderSize 2 starts 2 pixels left of or above the tile.
                byte[] pngData = PuzzleEngine.encodeImage(
                        PuzzleEngine.extractTile(
                        engine.sourcePixels,
                        engine.imageWidth,
                        engine.imageHeight,
                        x - PuzzleEngine.tileOffsets[engine.tileShapes[i][j]][0] * engine.borderSize,
                        y - PuzzleEngine.tileOffsets[engine.tileShapes[i][j]][1] * engine.borderSize,
                        engine.tileMask,
                        engine.pieceWidth, engine.pieceHeight,
                        engine.pieceWidth, engine.pieceHeight, (byte)0xff),
                        engine.pieceWidth, engine.pieceHeight,
                        engine.sourcePalette,
                        255);
                engine.tileImages[idx] = Image.createImage(pngData, 0, pngData.length);
                idx++;
                x += engine.tileWidth;
            }
            y += engine.tileHeight;
        }
        
        // Tidying temporal data
        engine.sourcePixels = null;
        engine.sourcePalette = null;
        engine.tileMask = null;

        // These flags are set only after every tile image is built and the temporary data is
        // released.
        engine.loadingImages = false;
        PuzzleEngine.busy = false;
        engine.imagesReady = true;
    }
    
} // class ImageLoaderThread
