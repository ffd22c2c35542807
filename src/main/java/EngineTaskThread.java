/**
 * Thread that runs the engine task for the pending state and then switches
 * the engine to that state.
 */
class EngineTaskThread extends Thread {

    /// @brief Reference to the game engine.
    private final PuzzleEngine engine;
    
    
    
    /**
     * Constructor.
     * 
     * Stores the engine reference.
     * 
     * @param engine The game engine.
     */
    EngineTaskThread(PuzzleEngine engine) {
        this.engine = engine;
    }
    
    
    
    /**
     * Runs the task.
     * 
     * Executes the task bound to the pending state and then sets that state.
     */
    public void run() {
        // busy stays true through the task and the state switch below and is cleared only after
        // setState; taskDone is reset here but never set in this class.
        PuzzleEngine.busy = true;
        PuzzleEngine.taskDone = false;
        
        // Depending on the pending state, execute the matching task
        switch (PuzzleEngine.nextState) {
            
            // The score is always calculated before it is stored, and before the save in case 107.
            case 102:
                engine.calculateScore();
                engine.storeScore(true);
                break;

            case 31:
                engine.newGame();
                break;
            
            case 107:
                engine.calculateScore();
                engine.saveGame();
                engine.storeScore(false);
                break;
            
            case 51:
                engine.loadGame();
                break;
        }
        
        // Switch to the pending state
        engine.setState(PuzzleEngine.nextState);
        PuzzleEngine.busy = false;
    }

    
} // class EngineTaskThread
