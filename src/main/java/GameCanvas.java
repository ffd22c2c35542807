import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full screen canvas that forwards painting and key events to the engine and
 * runs the frame loop.
 */
public class GameCanvas
    extends FullCanvas
    implements Runnable{
    
    private PuzzleEngine engine;
    /// @brief Time of the end of the last frame (in miliseconds).
    private long lastFrameTime;
    
    /// @brief Screen Thread.
    public static Thread thread = null;
    
    /// @brief Controls the main Thread running.
    public static boolean running = true;
    
    /// @brief Elapsed milliseconds between two consecutive screen update calls.
    private static long elapsedMillis;
    
    public GameCanvas(PuzzleEngine engine){
        this.engine = engine;
    }
    
    public void paint(Graphics g){
        engine.draw(g);
    }
    /** 
     * Starts the key press event processing.
     *
     * @param keyCode Pressed key code.
     */
    protected void keyPressed(int keyCode) {
        engine.handleKeyPressed(keyCode);
    }

    /**
     * Starts the key repeat event processing.
     *
     * @param keyCode Repeated key code.
     */
    protected void keyRepeated(int keyCode) {
        // Key repeats are only processed in states below 100. Key presses and
        // key releases are processed always.
        if (PuzzleEngine.state < 100) {
            engine.handleKeyPressed(keyCode);
        }
    }
    protected void keyReleased(int keyCode) {
        engine.handleKeyReleased(keyCode);
    }
    
    /** 
     * Controls the application hide in multitasking.
     */
    public void hideNotify() {
        switch (PuzzleEngine.state) {

            // Remember the current state before switching to state 106
            case 103:
            case 104:
            case 105:
                engine.resumeState = PuzzleEngine.state;
            // There is no break above: states 103 to 105 store resumeState and fall through to
            // switch to 106 too. State 81 switches without changing resumeState, and all other
            // states are ignored.
            case 81:
                engine.setState(106);
                break;
        }
    }
    
    /** 
     * Controls the application show in multitasking.
     *
     */
    public void showNotify() {
        // Start music on screen get focus again
        if ((PuzzleEngine.options[1] == 2) &&
                (!engine.suspended) &&
                (PuzzleEngine.state > 30) &&
                (PuzzleEngine.state < 100)) {
            // Music restarts only with options[1] at 2, not suspended and a state from 31 to 99.
            // The two second sleep blocks the calling thread, and an interrupt still starts the
            // music.
            try {
                Thread.sleep(2000L);
            } catch (Exception ex) {}

            PuzzleEngine.soundPlayer.play(0);
        }
    }
    
    /**
     * Main thread action.
     */
    public void run() {
        
        // Controls the application running state
        while (running) {
            
            // Exclusive access to the critical block
            synchronized (this) {
                
                // IMPORTANT: Process the key buffer.
                engine.processKeys();
                
                // Repaint the screen
                repaint();
                // serviceRepaints blocks until the paint finishes, so each frame's drawing is done
                // before timing and before the next processKeys.
                serviceRepaints();

                // Wait 1/10 seconds before go to next access
                elapsedMillis = System.currentTimeMillis() - lastFrameTime;
                // Caps the loop near 10 frames per second. A frame that took 30 ms sleeps 70 ms;
                // one over 100 ms is not slowed. lastFrameTime starts at 0, so the first frame
                // never sleeps.
                if (elapsedMillis < 100) {
                    try {
                        Thread.sleep(100 - elapsedMillis);
                    } catch (Exception ex) {}
                }
                // Taken after the sleep, so the next elapsed value covers only the next frame's
                // work.
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }
    
    
    
}
