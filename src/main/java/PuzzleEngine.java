import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game engine and the MIDlet that starts the game: states, menus, game
 * rules, piece cutting, saving and drawing.
 */
public class PuzzleEngine extends MIDlet {

    /// @brief Menu items; options get their value appended.
    private static final String[] LABELS = {"New game", "Continue", "Level ", "Sound ", "Exit", "Save", "Quit", "Continue"};
    /// @brief State each item goes to (0: none).
    private static final int[] TARGETS = {31, 51, 0, 0, 0, 107, 100, 81};
    /// @brief Items of the main (100) and in-game (103) menus, as LABELS indexes.
    private static final int[] MAIN_MENU = {0, 1, 2, 3, 4}, GAME_MENU = {7, 5, 3, 6};
    /// @brief Column and row steps to the left, top, right and bottom neighbour.
    private static final int[] STEP_X = {-1, 0, 1, 0}, STEP_Y = {0, -1, 0, 1};

    /// @brief Current state.
    static volatile int state;
    /// @brief State to set when the running task ends.
    static int nextState;
    /// @brief A task or the image loading runs: keys wait.
    static volatile boolean busy;
    /// @brief False while a task runs ("Please wait" is drawn).
    static boolean taskDone = true;
    /// @brief Options: level (1..3) and sound (1 off, 2 on).
    static int[] options = {1, 2};
    /// @brief Music and sound effects.
    static SoundPlayer soundPlayer;
    /// @brief Piece images made so far.
    static int loadProgress;
    /// @brief Body position in a piece image by shape (left and top bits), in borderSize units.
    static final int[][] tileOffsets = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 0}, {1, 0}, {0, 1}, {1, 1},
        {0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 0}, {1, 0}, {0, 1}, {1, 1}};
    /// @brief Random numbers for shapes, shuffling and music.
    private static final Random random = new Random();

    /// @brief The full screen canvas.
    private GameCanvas canvas;
    /// @brief State to return to from the paused state.
    int resumeState = 81;
    /// @brief True between pauseApp and startApp.
    boolean suspended;
    /// @brief Picture size in pixels and its data length (one byte a pixel).
    int imageWidth = 96, imageHeight = 96, sourceDataLength = 9216;
    /// @brief Picture in use (1..3).
    int imageNumber;
    /// @brief Picture pixels (palette indexes) and palette (RGB triplets) while loading.
    byte[] sourcePixels, sourcePalette;
    /// @brief Skin data of the level's tile size.
    byte[] skinBody, skinEdges, skinFrame;
    /// @brief Tile and cell sizes, tab size and piece image sizes.
    int tileWidth, tileHeight, cellWidth, cellHeight, borderSize, pieceWidth, pieceHeight;
    /// @brief Tile columns, rows and count.
    int tileColumns, tileRows, tileCount;
    /// @brief Shape of each tile, by column and row.
    int[][] tileShapes;
    /// @brief Mask of the piece being cut: 1 inside.
    byte[] tileMask;
    /// @brief One image per piece.
    Image[] tileImages;
    /// @brief Piece images are being made, or are all made.
    boolean loadingImages, imagesReady;
    /// @brief Piece index in each cell.
    int[] board;
    /// @brief Moves, seconds played and score.
    int moves, seconds, score;
    /// @brief Time played in milliseconds and time of the last frame.
    private long playMillis, lastTick;
    /// @brief Cell under the cursor and picked cell (-1 for none).
    int cursor, picked = -1;
    /// @brief Highlighted menu item.
    int menuItem;
    /// @brief Keys pressed and not yet processed.
    private final int[] keyBuffer = new int[16];
    /// @brief Number of keys in the buffer.
    int keyCount;



    /**
     * Starts the game the first time, resumes it later.
     */
    protected void startApp() {
        // A second call comes after pauseApp, when the game is already built, so only suspended is
        // cleared.
        if (canvas != null) {
            suspended = false;
            return;
        }
        soundPlayer = new SoundPlayer();
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        setState(100);
        // The emulator's launcher may start the MIDlet again after an exit
        GameCanvas.running = true;
        GameCanvas.thread = new Thread(canvas);
        GameCanvas.thread.start();
    }

    /**
     * Pauses the game: stops the sound.
     */
    protected void pauseApp() {
        suspended = true;
        soundPlayer.stopAll();
    }

    /**
     * Ends the frame loop and the sound.
     *
     * @param unconditional Unused: the game always ends.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        soundPlayer.stopAll();
    }



    /**
     * Sets a state, or starts the task of a task state first.
     *
     * @param s New state.
     */
    public void setState(int s) {
        // While busy is true, a task state is set directly instead of starting another task. Until
        // then the state stays as it was, and taskDone false makes draw show "Please wait".
        if (!busy && (s == 31 || s == 51 || s == 102 || s == 107)) {
            nextState = s;
            busy = true;
            taskDone = false;
            new EngineTaskThread(this).start();
            return;
        }
        state = s;
        taskDone = true;
        menuItem = 0;
        // Entering play always resets resumeState to 81, which is where the paused state returns.
        if (s == 81) {
            resumeState = 81;
        }
        // Sound follows the state only when it is on: 100 picks track 1 or 2, 81 plays 0, 102
        // plays 3, and 106 stops everything.
        if (options[1] == 2 && s == 106) {
            soundPlayer.stopAll();
        } else if (options[1] == 2 && (s == 100 || s == 81 || s == 102)) {
            soundPlayer.play((s == 100) ? randomInt(1, 2) : (s == 81) ? 0 : 3);
        }
    }

    /**
     * Returns a random number.
     *
     * @param a Lowest value.
     * @param b Highest value.
     * @return A number from a to b, both included.
     */
    static int randomInt(int a, int b) {
        // b must be at least a, since nextInt needs a positive bound.
        return a + random.nextInt(b - a + 1);
    }



    /**
     * Buffers a key press until the next frame.
     *
     * @param keyCode Pressed key code.
     */
    public void handleKeyPressed(int keyCode) {
        synchronized (keyBuffer) {
            // Presses beyond 16 in one frame are dropped. The lock is shared with processKeys,
            // which runs on the frame thread.
            if (keyCount < keyBuffer.length) {
                keyBuffer[keyCount++] = keyCode;
            }
        }
    }

    /**
     * Handles a key release: the press stays buffered, so a quick tap still acts.
     *
     * @param keyCode Released key code.
     */
    public void handleKeyReleased(int keyCode) {
    }

    /**
     * Runs a frame: counts play time, drives the loading and acts on the buffered keys.
     */
    public void processKeys() {
        long now = System.currentTimeMillis();
        // Only play time counts. lastTick moves every frame, so menus and pauses add nothing.
        if (state == 81) {
            playMillis += now - lastTick;
            seconds = (int) (playMillis / 1000);
        }
        lastTick = now;
        int[] keys;
        // Keys are taken out under the lock and handled outside it, so key events never wait on
        // state changes.
        synchronized (keyBuffer) {
            keys = new int[keyCount];
            System.arraycopy(keyBuffer, 0, keys, 0, keyCount);
            keyCount = 0;
        }
        // Once the task ends, state 31 or 51 goes to play if the images are made, or starts the
        // loader; setting busy keeps it from starting twice.
        if ((state == 31 || state == 51) && !busy) {
            if (imagesReady) {
                setState(81);
            } else if (tileImages == null) {
                loadingImages = true;
                busy = true;
                new ImageLoaderThread(this).start();
            }
        }
        // Keys left over when one of them starts a task are dropped, not kept for later frames.
        for (int k = 0; k < keys.length && !busy; k++) {
            // -1 stands for a soft key
            int action = (keys[k] == FullCanvas.KEY_SOFTKEY1 || keys[k] == FullCanvas.KEY_SOFTKEY2)
                    ? -1 : canvas.getGameAction(keys[k]);
            if (state == 100 || state == 103) {
                menuKey(action, (state == 100) ? MAIN_MENU : GAME_MENU);
            } else if (state == 81) {
                playKey(action);
            } else if (state > 101) {
                // Any key leaves the completed, paused and saved screens
                setState((state == 106) ? resumeState : 100);
            }
        }
    }

    /**
     * Moves the menu highlight or acts on the highlighted item.
     *
     * @param action Game action of the key.
     * @param items Menu items, as LABELS indexes.
     */
    private void menuKey(int action, int[] items) {
        int item = items[menuItem];
        // A soft key (-1) is neither FIRE nor a side key, so the menus ignore it.
        boolean side = action == Canvas.LEFT || action == Canvas.RIGHT;
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Adding length - 1 steps back with wrap: UP on item 0 of 5 goes to item 4.
            menuItem = (menuItem + (action == Canvas.UP ? items.length - 1 : 1)) % items.length;
        } else if (action != Canvas.FIRE && !(side && (item == 2 || item == 3))) {
            // LEFT and RIGHT act on the options only
            return;
        } else if (TARGETS[item] > 0) {
            setState(TARGETS[item]);
        } else if (item == 2) {
            // LEFT, RIGHT and FIRE all cycle 1, 2, 3, 1; the new level applies at the next
            // prepareGame.
            options[0] = options[0] % 3 + 1;
        } else if (item == 3) {
            // 3 - x swaps 1 and 2.
            options[1] = 3 - options[1];
            if (options[1] == 2) {
                soundPlayer.play(randomInt(1, 2));
            } else {
                soundPlayer.stopAll();
            }
        } else {
            // Only Exit (item 4) has neither a target nor an option.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Moves the cursor, picks, drops or swaps pieces, or opens the in-game menu.
     *
     * @param action Game action of the key, -1 for a soft key.
     */
    private void playKey(int action) {
        // cursor is row * tileColumns + column, and moves stop at the edges.
        int column = cursor % tileColumns, row = cursor / tileColumns;
        if (action == Canvas.LEFT && column > 0) {
            cursor--;
        } else if (action == Canvas.RIGHT && column < tileColumns - 1) {
            cursor++;
        } else if (action == Canvas.UP && row > 0) {
            cursor -= tileColumns;
        } else if (action == Canvas.DOWN && row < tileRows - 1) {
            cursor += tileColumns;
        } else if (action == -1) {
            setState(103);
        } else if (action == Canvas.FIRE) {
            // The first FIRE picks a cell. A second FIRE on another cell swaps and counts a move;
            // on the same cell it drops at no cost. Solved is checked after every drop.
            if (picked < 0) {
                picked = cursor;
                return;
            }
            if (picked != cursor) {
                int piece = board[picked];
                board[picked] = board[cursor];
                board[cursor] = piece;
                moves++;
            }
            picked = -1;
            if (isSolved()) {
                setState(102);
            }
        }
    }

    /**
     * Tells whether every piece is in its own cell.
     *
     * @return True when solved.
     */
    private boolean isSolved() {
        for (int c = 0; c < tileCount; c++) {
            if (board[c] != c) {
                return false;
            }
        }
        return true;
    }



    /**
     * Starts a new game: next picture, the level's sizes, fitting shapes and a shuffled board.
     */
    public void newGame() {
        // Pictures cycle 1, 2, 3, 1; the first game (imageNumber 0) gets 1.
        imageNumber = imageNumber % 3 + 1;
        // seconds must be zeroed before prepareGame, which starts the play clock from it.
        moves = 0;
        seconds = 0;
        prepareGame();
        // Columns run outer and rows inner, so the left and top neighbours already have shapes
        // when they are read. Bit k is a tab on side k in STEP_X/STEP_Y order, and each shared
        // side gets a tab on exactly one of its two tiles.
        for (int i = 0; i < tileColumns; i++) {
            for (int j = 0; j < tileRows; j++) {
                // A tab where the neighbour has a hole; random on the right and bottom sides
                int shape = 0;
                if (i > 0 && (tileShapes[i - 1][j] & 4) == 0) shape |= 1;
                if (j > 0 && (tileShapes[i][j - 1] & 8) == 0) shape |= 2;
                if (i < tileColumns - 1) shape |= randomInt(0, 1) << 2;
                if (j < tileRows - 1) shape |= randomInt(0, 1) << 3;
                tileShapes[i][j] = shape;
            }
        }
        // Fisher-Yates shuffle of the identity board from prepareGame, repeated until at least one
        // piece is out of place.
        do {
            for (int c = tileCount - 1; c > 0; c--) {
                int other = randomInt(0, c), piece = board[c];
                board[c] = board[other];
                board[other] = piece;
            }
        } while (isSolved());
    }

    /**
     * Sets the sizes of options[0]'s level and clears the game's images and cursor.
     */
    private void prepareGame() {
        // Levels 1, 2 and 3 give 32, 24 and 16 px tiles and borderSize 8, 6 and 4. That makes 48,
        // 36 and 24 px pieces, and 3x3, 4x4 or 6x6 tiles on the 96 px picture.
        tileWidth = tileHeight = cellWidth = cellHeight = 40 - 8 * options[0];
        borderSize = tileWidth / 4;
        pieceWidth = pieceHeight = tileWidth + 2 * borderSize;
        tileColumns = tileRows = imageWidth / tileWidth;
        tileCount = tileColumns * tileRows;
        tileShapes = new int[tileColumns][tileRows];
        board = new int[tileCount];
        for (int c = 0; c < tileCount; c++) {
            board[c] = c;
        }
        playMillis = seconds * 1000L;
        cursor = 0;
        picked = -1;
        // Clearing tileImages makes processKeys start the loader for this game.
        tileImages = null;
        imagesReady = false;
        loadProgress = 0;
    }

    /**
     * Computes the score: 100 a piece, less 10 a move and 1 a second, not below 0.
     */
    public void calculateScore() {
        // Level 1 with 5 moves in 40 s: 900 - 50 - 40 = 810.
        score = Math.max(0, tileCount * 100 - 10 * moves - seconds);
    }

    /**
     * Stores the score and whether the game was finished.
     *
     * @param finished True when the puzzle was solved.
     */
    public void storeScore(boolean finished) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(finished);
            out.writeInt(score);
        } catch (IOException ex) {}
        // The finished flag comes first because loadGame tests only that byte; the record is 5
        // bytes in all.
        record("cipher", bytes.toByteArray());
    }

    /**
     * Saves the game: picture, level, moves, seconds, shapes and board.
     */
    public void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(imageNumber);
            out.writeInt(options[0]);
            out.writeInt(moves);
            out.writeInt(seconds);
            // Cells go row by row, with a shape byte and a piece byte each; pieces fit in a byte
            // since tileCount is at most 36. Level 1 gives 16 + 18 = 34 bytes.
            for (int c = 0; c < tileCount; c++) {
                out.writeByte(tileShapes[c % tileColumns][c / tileColumns]);
                out.writeByte(board[c]);
            }
        } catch (IOException ex) {}
        record("game", bytes.toByteArray());
    }

    /**
     * Loads the saved game, or starts a new one when none is saved or it was finished.
     */
    public void loadGame() {
        byte[] stored = record("cipher", null), game = record("game", null);
        // Both records must exist, and the score record's first byte (the finished flag) must be
        // 0. So Continue after a solved puzzle starts a new game.
        if (stored == null || game == null || stored[0] != 0) {
            newGame();
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(game));
        try {
            // Reads in saveGame's order. Level and seconds must be set before prepareGame, which
            // sizes the board from options[0] and resumes the clock from seconds.
            imageNumber = in.readInt();
            options[0] = in.readInt();
            moves = in.readInt();
            seconds = in.readInt();
            prepareGame();
            for (int c = 0; c < tileCount; c++) {
                tileShapes[c % tileColumns][c / tileColumns] = in.readByte();
                board[c] = in.readByte();
            }
        } catch (IOException ex) {}
    }

    /**
     * Writes the only record of a record store, or reads it when data is null.
     *
     * @param name Record store name.
     * @param data Record data, or null.
     * @return The data, or null when there is none.
     */
    private static byte[] record(String name, byte[] data) {
        try {
            // Reading never creates the store, so a missing store throws and null comes back. A
            // write adds record 1 to an empty store and replaces it afterwards. On any exception,
            // data is returned as given.
            RecordStore store = RecordStore.openRecordStore(name, data != null);
            if (data == null) {
                data = store.getRecord(1);
            } else if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        return data;
    }



    /**
     * Reads bytes of a resource of the jar.
     *
     * @param name Resource name.
     * @param offset Bytes to skip.
     * @param length Bytes to read.
     * @return The bytes (zeros where the resource is missing or short).
     */
    public byte[] loadResource(String name, int offset, int length) {
        byte[] data = new byte[length];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            in.skipBytes(offset);
            in.readFully(data);
            in.close();
        } catch (Exception ex) {}
        return data;
    }

    /**
     * Reads picture pixels.
     *
     * @param name Resource name.
     * @param length Pixel count.
     * @return The pixels.
     */
    public byte[] loadRaw(String name, int length) {
        return loadResource(name, 0, length);
    }

    /**
     * Reads a palette of 256 RGB triplets.
     *
     * @param name Resource name.
     * @return The palette.
     */
    public byte[] loadPalette(String name) {
        return loadResource(name, 0, 768);
    }

    /**
     * Fills tileMask for a piece: its body, its tabs, less its holes; border sides stay flat.
     *
     * @param shape Tile shape.
     * @param i Tile column.
     * @param j Tile row.
     */
    public void buildTileMask(int shape, int i, int j) {
        tileMask = new byte[pieceWidth * pieceHeight];
        // The body starts borderSize in on a side with a tab (bits 0 and 1 are left and top), so
        // that tab fits in the image.
        int left = tileOffsets[shape][0] * borderSize, top = tileOffsets[shape][1] * borderSize;
        for (int y = 0; y < pieceHeight; y++) {
            for (int x = 0; x < pieceWidth; x++) {
                boolean inside = x >= left && x < left + tileWidth && y >= top && y < top + tileHeight;
                for (int k = 0; k < 4; k++) {
                    int column = i + STEP_X[k], row = j + STEP_Y[k];
                    // Sides on the picture edge get neither a tab nor a hole.
                    if (column < 0 || row < 0 || column >= tileColumns || row >= tileRows) {
                        continue;
                    }
                    // A disc 5/4 borderSize across, its centre 3/8 borderSize out of the
                    // side for a tab and into it for a hole (in 1/8 pixel units)
                    int out = (((shape >> k) & 1) == 1) ? 3 * borderSize : -3 * borderSize;
                    // 8 * (x - left) + 4 is the pixel centre in 1/8 pixels. Subtracting 4 *
                    // tileWidth measures from the body centre, and the STEP term moves to the
                    // middle of side k, then out or in. At level 3 (borderSize 4) the disc has a
                    // radius of 2.5 px with its centre 1.5 px out, so a tab reaches 4 px: exactly
                    // the margin a piece image has on each side.
                    int dx = 8 * (x - left) + 4 - 4 * tileWidth - STEP_X[k] * (4 * tileWidth + out);
                    int dy = 8 * (y - top) + 4 - 4 * tileHeight - STEP_Y[k] * (4 * tileHeight + out);
                    // A tab and the neighbour's hole are the same disc seen from both tiles, so
                    // each picture pixel lands in exactly one piece.
                    if (dx * dx + dy * dy <= 25 * borderSize * borderSize) {
                        // A tab sets the pixel and a hole clears it, whatever the body test gave.
                        inside = out > 0;
                    }
                }
                tileMask[y * pieceWidth + x] = (byte) (inside ? 1 : 0);
            }
        }
    }

    /**
     * Copies the w x h block at (x, y) of src (srcW x srcH pixels), with fill
     * where the mask (maskW x maskH) is 0 or the block leaves src.
     *
     * @return The block.
     */
    static byte[] extractTile(byte[] src, int srcW, int srcH, int x, int y,
            byte[] mask, int maskW, int maskH, int w, int h, byte fill) {
        byte[] block = new byte[w * h];
        for (int v = 0; v < h; v++) {
            for (int u = 0; u < w; u++) {
                int sx = x + u, sy = y + v;
                // The mask row stride is maskW, so parts of the block beyond the mask get fill.
                boolean in = u < maskW && v < maskH && mask[v * maskW + u] != 0 &&
                        sx >= 0 && sy >= 0 && sx < srcW && sy < srcH;
                block[v * w + u] = in ? src[sy * srcW + sx] : fill;
            }
        }
        return block;
    }

    /**
     * Encodes an 8-bit indexed PNG with one transparent index. CLDC has no
     * java.util.zip, so the data goes in stored zlib blocks.
     *
     * @param pixels Palette indexes, row by row.
     * @param w Width.
     * @param h Height.
     * @param palette RGB triplets.
     * @param transparent Index that is see-through.
     * @return The PNG bytes.
     */
    static byte[] encodeImage(byte[] pixels, int w, int h, byte[] palette, int transparent) {
        ByteArrayOutputStream png = new ByteArrayOutputStream(), chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png), data = new DataOutputStream(chunk);
        try {
            out.writeLong(0x89504E470D0A1A0AL);
            data.writeInt(w);
            data.writeInt(h);
            // Bit depth 8, colour type 3 (indexed), compression 0 and filter 0; the next byte is
            // interlace 0.
            data.writeInt(0x08030000);
            data.writeByte(0);
            writeChunk(out, "IHDR", chunk);
            data.write(palette);
            writeChunk(out, "PLTE", chunk);
            // Alpha for indexes 0..transparent: 255 each, and 0 for the transparent one. Indexes
            // after it stay opaque.
            for (int k = 0; k <= transparent; k++) {
                data.writeByte(k == transparent ? 0 : 255);
            }
            writeChunk(out, "tRNS", chunk);

            // Rows, each after filter type 0
            byte[] raw = new byte[h * (w + 1)];
            int a = 1, b = 0;
            for (int y = 0; y < h; y++) {
                System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
            }
            // Zlib header: 0x78 means deflate with a 32K window, and 0x7801 = 30721 = 31 × 991,
            // which satisfies the header check.
            data.writeShort(0x7801);
            // Stored deflate blocks hold at most 65535 bytes each. Each block starts with a byte
            // that has only the final-block bit, set on the last block. Then come LEN and its
            // complement NLEN, low byte first.
            for (int p = 0; p < raw.length; p += 65535) {
                int n = Math.min(65535, raw.length - p);
                data.writeByte((p + n == raw.length) ? 1 : 0);
                data.writeByte(n);
                data.writeByte(n >> 8);
                data.writeByte(~n);
                data.writeByte(~n >> 8);
                data.write(raw, p, n);
            }
            // Adler-32 of the unfiltered row bytes, written high word first after the last block.
            for (int p = 0; p < raw.length; p++) {
                a = (a + (raw[p] & 0xff)) % 65521;
                b = (b + a) % 65521;
            }
            data.writeInt((b << 16) | a);
            writeChunk(out, "IDAT", chunk);
            writeChunk(out, "IEND", chunk);
        } catch (IOException ex) {}
        return png.toByteArray();
    }

    /**
     * Writes a PNG chunk with its length and CRC-32, and empties its data.
     *
     * @param out PNG stream.
     * @param type Chunk type.
     * @param data Chunk data.
     * @throws IOException Never, for byte array streams.
     */
    private static void writeChunk(DataOutputStream out, String type, ByteArrayOutputStream data)
            throws IOException {
        byte[] name = type.getBytes(), body = data.toByteArray();
        int crc = -1;
        // The CRC-32 covers the type and the data but not the length. -(crc & 1) is all ones when
        // the low bit is set, so it selects the reflected polynomial without a branch.
        for (int p = 0; p < body.length + 4; p++) {
            crc ^= ((p < 4) ? name[p] : body[p - 4]) & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt(~crc);
        // Every chunk goes through the same stream, so it must be emptied here; this is how IEND
        // gets no data.
        data.reset();
    }



    /**
     * Draws the current state.
     *
     * @param g Screen graphics.
     */
    public void draw(Graphics g) {
        int w = canvas.getWidth(), h = canvas.getHeight(), line = g.getFont().getHeight();
        int[] items = (state == 100) ? MAIN_MENU : GAME_MENU;
        // Loading means the task is over and pieces are being made; while a task still runs,
        // "Please wait" takes priority.
        boolean loading = taskDone && (state == 31 || state == 51);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        String message = !taskDone ? "Please wait" : (state == 106) ? "Paused"
                : (state == 107) ? "Game saved" : loading ? "Loading" : null;
        if (message != null) {
            g.drawString(message, w / 2, h / 2 - line, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 100 || state == 103) {
            // Items are centred vertically, one font line each; the highlighted item is black on a
            // white bar.
            for (int k = 0, y = (h - items.length * line) / 2; k < items.length; k++, y += line) {
                String value = (items[k] == 2) ? "" + options[0] : (items[k] == 3) ? (options[1] == 2 ? "On" : "Off") : "";
                g.setColor(0xffffff);
                if (k == menuItem) {
                    g.fillRect(0, y, w, line);
                    g.setColor(0);
                }
                g.drawString(LABELS[items[k]] + value, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (state == 81 || state == 102) {
            int left = (w - tileColumns * cellWidth) / 2, top = (h - tileRows * cellHeight) / 2;
            for (int c = 0; c < tileCount; c++) {
                // The shape comes from the piece's home tile, not the cell. Each image is shifted
                // up and left by its body offset so the body fills the cell and the tabs overhang
                // the neighbours.
                int piece = board[c], shape = tileShapes[piece % tileColumns][piece / tileColumns];
                g.drawImage(tileImages[piece],
                        left + c % tileColumns * cellWidth - tileOffsets[shape][0] * borderSize,
                        top + c / tileColumns * cellHeight - tileOffsets[shape][1] * borderSize,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawString((state == 102) ? "Completed  Score " + score : "Moves " + moves + "  Time " + seconds,
                    w / 2, 0, Graphics.TOP | Graphics.HCENTER);
            // The picked cell's frame, then the cursor's
            for (int f = 0, c = picked; state == 81 && f < 2; c = cursor, f++) {
                g.setColor((f == 0) ? 0xff0000 : 0xffff00);
                if (c >= 0) {
                    // drawRect covers width + 1 pixels, so cellWidth - 1 keeps the frame inside
                    // the cell.
                    g.drawRect(left + c % tileColumns * cellWidth, top + c / tileColumns * cellHeight,
                            cellWidth - 1, cellHeight - 1);
                }
            }
        }
        if (loading) {
            g.drawRect(w / 4, h / 2 + line, w / 2, line);
            // Multiplying before dividing keeps precision: with w 128 and 4 of 9 pieces made, 64 *
            // 4 / 9 = 28 px.
            g.fillRect(w / 4, h / 2 + line, w / 2 * loadProgress / tileCount, line);
        }
    }

} // class PuzzleEngine
