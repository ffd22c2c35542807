/*
 * Drives the game inside a windowless emulator, sending key codes through the canvas and reading
 * the engine's fields and statics back to check menus, piece cutting, solving, scoring, saving and
 * pausing. Each test gets a fresh MIDlet from start, which first stops the old frame loop and
 * resets options, since statics outlive each MIDlet instance. press and waitFor are the sync
 * points: press returns once a frame has taken the keys, and waitFor polls until a state is
 * reached with no task running.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game windowless in the emulator and drives it with keys.
 */
public class PuzzleEngineTest {

    private PuzzleEngine engine;
    private GameCanvas canvas;

    /** Ends the last frame loop and starts the game anew, with empty record stores. */
    @Before
    public void start() throws Exception {
        // Clearing the flag lets the previous test's frame loop end; join gives it up to a second.
        GameCanvas.running = false;
        if (GameCanvas.thread != null) {
            GameCanvas.thread.join(1000);
        }
        // Level 1 with sound on, since tests change this static.
        PuzzleEngine.options = new int[] {1, 2};
        Headless.main(new String[] {"--usesystemclassloader", "PuzzleEngine"});
        engine = (PuzzleEngine) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(engine).getCurrent();
        waitFor(100);
    }

    /** Taps keys (game actions, or key codes below 0) and waits until a frame acted on them. */
    private void press(int... keys) throws Exception {
        for (int key : keys) {
            // Negative values go through as raw key codes, so soft keys arrive unchanged; other
            // values are game actions turned into key codes.
            canvas.keyPressed(key < 0 ? key : canvas.getKeyCode(key));
            canvas.keyReleased(key < 0 ? key : canvas.getKeyCode(key));
            // processKeys sets keyCount to 0 after copying the buffer.
            while (engine.keyCount > 0) {
                Thread.sleep(5);
            }
            // An empty synchronized block blocks while another thread holds the canvas monitor.
            synchronized (canvas) {}
        }
    }

    /** Waits until the game is in a state with no task running. */
    private void waitFor(int state) throws Exception {
        // Up to 2000 polls of 10 ms; requiring busy false also waits out tasks and image loading,
        // which leave the state unchanged.
        for (int t = 0; t < 2000 && (PuzzleEngine.state != state || PuzzleEngine.busy); t++) {
            Thread.sleep(10);
        }
        assertEquals(state, PuzzleEngine.state);
    }

    @Test
    public void menuMovesChangesOptionsAndExits() throws Exception {
        // Two taps released before the next frame act once each
        int down = canvas.getKeyCode(Canvas.DOWN);
        // Both taps land in keyBuffer and one processKeys call walks them, moving menuItem from 0
        // to 2 (Level), so RIGHT raises the level from 1 to 2.
        synchronized (canvas) {
            canvas.keyPressed(down);
            canvas.keyReleased(down);
            canvas.keyPressed(down);
            canvas.keyReleased(down);
        }
        press(Canvas.RIGHT);
        assertEquals(2, engine.menuItem);
        assertEquals(2, PuzzleEngine.options[0]);
        // FIRE on Sound sets options[1] to 3 - 2 = 1; the next DOWN reaches Exit.
        press(Canvas.DOWN, Canvas.FIRE);
        assertEquals(1, PuzzleEngine.options[1]);
        press(Canvas.DOWN);
        // Exit: the frame then waits for ever on the ended MIDlet's screen
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        for (int t = 0; t < 500 && MIDletBridge.getCurrentMIDlet() == engine; t++) {
            Thread.sleep(10);
        }
        assertFalse(GameCanvas.running);
    }

    @Test
    public void newGameCutsFittingPiecesTransparentOutsideTheirShape() throws Exception {
        // Level 3 gives 16-pixel tiles, borderSize 4, 24-pixel piece images and a 6 by 6 grid of
        // 36 pieces.
        PuzzleEngine.options[0] = 3;
        press(Canvas.FIRE);
        waitFor(81);
        int size = engine.pieceWidth, tabs = 0;
        int[] argb = new int[size * size], cover = new int[96 * 96];
        for (int k = 0; k < 36; k++) {
            // Piece k comes from column k % 6 and row k / 6, matching the board's index order.
            int i = k % 6, j = k / 6, shape = engine.tileShapes[i][j];
            engine.tileImages[k].getRGB(argb, 0, size, 0, 0, size, size);
            engine.buildTileMask(shape, i, j);
            for (int p = 0; p < argb.length; p++) {
                // Removing the body offset gives cell coordinates, so values below 0 or from 16 up
                // are tab pixels.
                int x = p % size - PuzzleEngine.tileOffsets[shape][0] * 4;
                int y = p / size - PuzzleEngine.tileOffsets[shape][1] * 4;
                assertEquals(engine.tileMask[p] == 1, argb[p] >>> 24 == 255);
                if (engine.tileMask[p] == 1) {
                    cover[(j * 16 + y) * 96 + i * 16 + x]++;
                    tabs += (x < 0 || y < 0 || x >= 16 || y >= 16) ? 1 : 0;
                }
            }
        }
        // Every pixel of the picture is in exactly one piece, some in a tab
        assertTrue(tabs > 0);
        // cover has 96 * 96 entries, so all being 1 means no gap and no overlap.
        assertEquals(96 * 96, Arrays.stream(cover).filter(n -> n == 1).count());
        int[] sorted = engine.board.clone();
        Arrays.sort(sorted);
        assertArrayEquals(IntStream.range(0, 36).toArray(), sorted);
        assertFalse(Arrays.equals(sorted, engine.board));
    }

    @Test
    public void solvingByKeysScoresAndStores() throws Exception {
        // Level 1: a 3 by 3 grid, so a full score of 900.
        press(Canvas.FIRE);
        waitFor(81);
        // The cursor stops at the edges; FIRE twice on one cell drops the piece
        press(Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.FIRE);
        // Neither value can be negative, so a zero sum means no cursor move and no counted move.
        assertEquals(0, engine.cursor + engine.moves);
        assertEquals(-1, engine.picked);
        int swaps = 0;
        // Selection sort by keys: earlier cells already hold their pieces, so piece c lies at from
        // >= c and is swapped into c.
        for (int c = 0; c < 9; c++) {
            int from = c;
            while (engine.board[from] != c) {
                from++;
            }
            for (int cell : (from == c) ? new int[0] : new int[] {from, c}) {
                // Column first with LEFT or RIGHT, then DOWN or UP.
                while (engine.cursor != cell) {
                    int column = engine.cursor % 3;
                    press(column < cell % 3 ? Canvas.RIGHT : column > cell % 3 ? Canvas.LEFT
                            : engine.cursor < cell ? Canvas.DOWN : Canvas.UP);
                }
                press(Canvas.FIRE);
            }
            swaps += (from == c) ? 0 : 1;
        }
        waitFor(102);
        assertEquals(swaps, engine.moves);
        // For example 4 swaps and 30 seconds give 900 - 40 - 30 = 830.
        assertEquals(900 - 10 * swaps - engine.seconds, engine.score);
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("cipher", false).getRecord(1)));
        assertTrue(stored.readBoolean());
        assertEquals(engine.score, stored.readInt());
        // 900 - 10000 is negative, so Math.max gives 0.
        engine.moves = 1000;
        engine.calculateScore();
        assertEquals(0, engine.score);

        // Continue after a finished game starts a new one
        press(Canvas.FIRE);
        waitFor(100);
        press(Canvas.DOWN, Canvas.FIRE);
        waitFor(81);
        assertEquals(2, engine.imageNumber);
        assertEquals(0, engine.moves);
    }

    @Test
    public void pauseSaveAndContinue() throws Exception {
        // Continue with nothing saved starts a new game
        press(Canvas.DOWN, Canvas.FIRE);
        waitFor(81);
        // Picks cell 0 and swaps it with cell 1: one move.
        press(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        canvas.hideNotify();
        assertEquals(106, PuzzleEngine.state);
        press(Canvas.FIRE);
        assertEquals(81, PuzzleEngine.state);
        // A soft key maps to action -1, opening the in-game menu; a pause there must return to
        // 103.
        press(FullCanvas.KEY_SOFTKEY2);
        canvas.hideNotify();
        press(Canvas.FIRE);
        assertEquals(103, PuzzleEngine.state);

        press(Canvas.DOWN, Canvas.FIRE);
        waitFor(107);
        int[] board = engine.board.clone();
        // A reference suffices because prepareGame allocates a new tileShapes array.
        int[][] shapes = engine.tileShapes;
        int seconds = engine.seconds;
        press(Canvas.FIRE);
        waitFor(100);
        // Scrambles the live game, so the checks pass only if Continue reads the save back.
        engine.newGame();
        press(Canvas.DOWN, Canvas.FIRE);
        waitFor(81);
        assertArrayEquals(board, engine.board);
        assertTrue(Arrays.deepEquals(shapes, engine.tileShapes));
        assertEquals(1, engine.imageNumber);
        assertEquals(1, engine.moves);
        assertEquals(seconds, engine.seconds);
    }

    @Test
    public void encodedImageReadsBackWithColoursAndTransparency() throws Exception {
        byte[] palette = new byte[768];
        for (int k = 0; k < 768; k++) {
            palette[k] = (byte) k;
        }
        byte[] pixels = {0, 1, -1, 7, -56, -1};
        // Palette byte k holds k mod 256, so index i has RGB (3i, 3i+1, 3i+2) mod 256; -1 and -56
        // are indexes 255 and 200.
        byte[] png = PuzzleEngine.encodeImage(pixels, 3, 2, palette, 255);
        int[] argb = new int[6];
        Image.createImage(png, 0, png.length).getRGB(argb, 0, 3, 0, 0, 3, 2);
        for (int p = 0; p < 6; p++) {
            int i = pixels[p] & 255;
            // Index 7 must read back as 0xFF151617 and index 200 as 0xFF58595A; for index 255 only
            // the alpha, 0, is compared.
            assertEquals(i == 255 ? 0 : 0xff000000 | (3 * i & 255) << 16 | (3 * i + 1 & 255) << 8 | (3 * i + 2 & 255),
                    i == 255 ? argb[p] >>> 24 : argb[p]);
        }
    }

} // class PuzzleEngineTest
