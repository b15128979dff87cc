package unnamed;

import java.util.Vector;

/**
 * Runs the game on a GameThread; onKeyPressed queues key codes and that thread applies them. tick,
 * togglePause and the key handlers synchronize on the engine.
 */
public final class GameEngine {

    /* Timings, delays and speed. */

    /** Time of the last handled key input. */
    private long lastInputTime;
    /** Delay before a held key is repeated. */
    private long dropDelay = 500;

    /* User input. */

    /** Currently pressed key. */
    private int lastKeyCode = 0;
    /**
     * Value matched on release. lastKeyCode is the queued code and is 0 while no key is held.
     */
    private int lastKeyData = 0;
    /**
     * True until a held key is first applied; that first application switches the repeat delay to
     * the slow 400 ms.
     */
    private boolean inputReady = true;
    /**
     * Set once the down key has chosen the fastest delay, which then stays; cleared on release,
     * on a new press and for each new piece.
     */
    private boolean holdUsed           = false;
    /** Event listener. */
    public GameListener listener;

    /** Pressed keys table (a key buffer). */
    private Vector pendingKeys = new Vector();

    /** Gameplay board (playfield). */
    public Board playField = null;
    /** Preview board. */
    public Board previewBoard = new Board(5, 5);

    /** Available pieces (tetrominoes). */
    private Tetromino[] pieces = {
        new Tetromino(1), new Tetromino(2),
        new Tetromino(3), new Tetromino(4),
        new Tetromino(5), new Tetromino(6),
        new Tetromino(7)
    };

    /* Threading. */

    private GameThread gameThread = null;

    /** Current gameplay level. */
    private int level = 0;
    /** Current gameplay score. */
    private int score = 0;
    /** Current falling piece. */
    private Tetromino currentPiece = null;
    /** Next piece (for preview). */
    private Tetromino nextPiece = null;
    /** Rotation chosen for the next piece. */
    private int nextRotation = 0;
    /** Set to true to show next piece in the preview box. */
    private boolean showPreview = true;
    /** Set after a hard drop; further moves of the piece are ignored. */
    private boolean hardDropped;

    /** Shortest repeat delay, used while the down key is held. */
    private final void setFastestSpeed() {
        dropDelay = 45;
    }
    /** Repeat delay for a key that keeps being held. */
    private final void setFastSpeed() {
        dropDelay = 90;
    }
    /** Initial delay before a held key repeats. */
    private final void setSlowSpeed() {
        dropDelay = 400;
    }

    /** Creates a new engine with the default dimensions. */
    public GameEngine() {
        this(10,20);
    }

    /** Creates a new engine with the specified dimensions.
     * @param width     board width
     * @param height    board height */
    public GameEngine(int width, int height)
    {
        playField = new Board(width, height);


        gameThread = new GameThread();
    }

    /** Thread that drives the game ticks and handles queued keys. */
    private final class GameThread extends Thread {

            /** Game thread is suspended. */
            public boolean suspended = true;

            /** Delay (in ms) between every tick invoked by this thread. */
            private int tickDelay = 500;


            /** Resumes the thread by clearing the suspended status, starting it if needed. */
            public final void resumeThread()
            {
                recalcDelay();
                suspended = false;
                if (! isAlive()) {
                    start();
                }
            }

            /** Recalculates the tick delay according to the current level. */
            public final void recalcDelay()
            {
                // Level 0 gives 4500/5 - 250 = 650 ms, and level 9 gives 4500/14 - 250 = 71 ms.
                // The 50 ms floor applies only from level 11.
                tickDelay = (4500 / (level + 5)) - 250;
                if (tickDelay < 50) {
                    tickDelay = 50;
                }
            }

            public final void run()
            {
                long tickTime = System.currentTimeMillis();
                lastInputTime = System.currentTimeMillis();
                Integer keyCode = new Integer(0);

                // The loop ends once gameThread no longer refers to this thread; nothing
                // interrupts it.
                while (gameThread == this) {

                    if (System.currentTimeMillis() - tickTime >= tickDelay) {
                        tick();
                        tickTime = System.currentTimeMillis();
                    }

                    loop: while (!pendingKeys.isEmpty()) {
                        synchronized (GameEngine.this) {
                            try {
                                // Another thread may empty the queue between isEmpty and this
                                // read. firstElement then throws, and key handling stops until the
                                // next pass.
                                keyCode = (Integer) pendingKeys.firstElement();
                            } catch (Exception error) {
					break loop;
                            }

                            // A key is applied when more keys are waiting, when it is alone and no
                            // key is held, or when the held key is fresh or its dropDelay has
                            // passed since the last input.
                            if (pendingKeys.size() > 1
                                    || pendingKeys.size()
				    == 1 && lastKeyCode == 0
                                    || lastKeyCode > 0 && (inputReady
                                    || System.currentTimeMillis()
                                    - lastInputTime > dropDelay)) {

                                // A lone held key repeats: its first use sets the 400 ms delay,
                                // and later uses set 90 ms, or keep the down key's 45 ms.
                                if (pendingKeys.size() == 1 && lastKeyCode > 0) {
                                    if (inputReady) {
                                        setSlowSpeed();
                                        inputReady = false;
                                    } else if (!holdUsed)
				        setFastSpeed();
                                }

                                // Keys that arrive with no piece, or after a hard drop, are
                                // consumed without effect.
                                if (currentPiece != null && !hardDropped) {
                                    switch (keyCode.intValue()) {
				    case 8:
                                        currentPiece.hardDrop();
                                        // Blocks further moves until spawnPiece clears the flag.
                                        hardDropped = true;
                                        break;
                                    case 1:
                                        currentPiece.moveLeft();
                                        break;

                                    case 4:
                                        currentPiece.moveRight();
                                        break;

                                    case 32:
				        // Holding down switches to the shortest repeat delay.
                                        if(!holdUsed){
                                            holdUsed = true;
                                            setFastestSpeed();
                                        }
				    
                                        currentPiece.stepDown();
                                        break;
                                    case 64:
                                        currentPiece.rotateClockwise();
                                        break;
                                    case 2:
                                        currentPiece
				        .rotateCounterClockwise();
                                        break;
                                    }
                                }

                                lastInputTime = System.currentTimeMillis();
                            }

                            // A held key stays queued so it can repeat. onKeyReleased removes it.
                            if (pendingKeys.size() == 1 && lastKeyCode > 0) {
                                break;
                            }
                            // Removes the first equal Integer, which is the element read above.
                            pendingKeys.removeElement(keyCode);

                        }
                    }

                    // Sleeps in 1 s steps, so resuming can take up to a second to take effect.
                    while (suspended && gameThread == this) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException error) {
                        }
                    }
                }
            }
    }

    /** Stops the game thread by dropping the engine's reference to it. */
    public final void stopGameThread()
    {
        // The run loop exits on its next check of gameThread.
        gameThread = null;
    }

    /** Starts the game. In the case of existing level, score and moves made, it resets all
     that thing to start with a new game.*/
    private final void resetGame()
    {
        level = 0;
        score = 0;
        currentPiece = null;
        // A non-null nextPiece marks the game as started for togglePause. Because currentPiece is
        // null, the first tick spawns the piece.
        nextPiece = pickRandomPiece();
        nextPiece.randomizeRotation();
        nextRotation = nextPiece.rotation;

        playField.clear();
        previewBoard.clear();

        updateLevel();
        notifyScore();
        gameThread.resumeThread();

        if (listener != null) {
            listener.onGameStarted();
        }
    }

    public final synchronized void restartGame()
    {
        resetGame();
    }

    /** Ends the game: suspends the game thread and detaches the current and the next piece. */
    private final void endGame()
    {
        if (listener != null) {
            listener.onGameOver();
        }

        gameThread.suspended = true;

        if (currentPiece != null) {
            currentPiece.detach();
        }
        currentPiece = null;

        if (nextPiece != null) {
            nextPiece.detach();
        }
        // A null nextPiece lets the next pause key start a new game.
        nextPiece = null;
    }

    /** Pauses the game. This method halts the game thread and invokes
    <tt>onPaused()</tt> method of the listener. */
    private final void pauseGame()
    {
        gameThread.suspended = true;

        if (listener != null) {
            listener.onPaused();
        }
    }

    public final void pauseByUser()
    {
        pauseGame();
    }

    public final void resumeByUser()
    {
        resumeGame();
    }

    /** Finishes game process. */
    public final synchronized void terminate()
    {
        if (gameThread.suspended) {
            resumeGame();
        }

        endGame();
    }

    /** Continues game process from the paused state. */
    private final void resumeGame()
    {
        gameThread.suspended = false;

        if (listener != null) {
            listener.onResumed();
        }
    }


    private final void updateLevel()
    {
        gameThread.recalcDelay();

        if (listener != null) {
            listener.onLevelChanged(level);
        }
    }


    /** Notifies listeners about changing the current score. */
    private final void notifyScore()
    {
        if (listener != null) {
            listener.onScoreChanged(score);
        }
    }

    /** Creates a new piece. */
    private final void spawnPiece()
    {
        currentPiece = nextPiece;
        hardDropped = false;
        holdUsed = false;
        setSlowSpeed();
        // Create new piece.

        int rotation = nextRotation;

        nextPiece = pickRandomPiece();
        // Pick a random rotation for the next piece.
        nextPiece.randomizeRotation();
        nextRotation = nextPiece.rotation;

        // The preview piece is placed and detached before the current piece is placed, since both
        // may be the same object.
        if (showPreview) {
            previewBoard.clear();
            // Placing next piece in little preview widget.
            nextPiece.place(previewBoard, true);
            // Detach next piece from the preview gameplay board.
            nextPiece.detach();
        }

        // The current piece keeps the rotation chosen when it was the next piece.
        currentPiece.setRotation(rotation);
        // Place current piece.
        if (!currentPiece.place(playField, false)) {
            // No place for the piece we have here. Game ends now!
            
            // Show the piece that did not fit in the preview box.
            previewBoard.clear();
            currentPiece.place(previewBoard, true);
            currentPiece.detach();
            // End game.
            endGame();
        }
    }

    /** Locks current piece (and clears lines if it is needed). */
    private final void lockPiece()
    {
        // A lock adds 10 points, plus 30, 100, 250 or 500 for 1 to 4 lines. For example, a
        // four-line clear adds 510.
        int oldScore = score;

        int lines = 0;

        // Locking a piece that is not visible ends the game.
        if (currentPiece.isVisible()) {

            //Lets add piece score now.
            score = score + 10;
            currentPiece.detach();

            currentPiece = null;

            lines = playField.countFullRows();

            if (listener != null) {
                if (lines == 4) {
                    listener.onTetris();
                } else if (lines > 0) {
                    listener.onLineCleared();
                } else {
                    listener.onPieceLocked();
                }
            }

            // No piece is spawned after a clear; currentPiece is null, so the next tick spawns it.
            if (lines > 0) {
                switch (lines) {
                case 1:
                    score += 30;
                    break;

                case 2:
                    score += 100;
                    break;

                case 3:
                    score += 250;
                    break;

                case 4:
                    score += 500;
                    break;
                }
                playField.clearFullRows();

                // Level is linesCleared / 20 and rises only while below 9. For example, 45 lines
                // gives level 2. One lock adds at most 4 lines, so 9 is never skipped.
                if (level < 9 && playField.linesCleared / 20 > level) {
                    level = playField.linesCleared / 20;
                    updateLevel();
                }

            }

            // The score is told before the next piece is spawned, so a game that ends on that spawn
            // saves the whole score.
            if (score != oldScore) {
                notifyScore();
            }

            if (lines == 0) {
                spawnPiece();
            }
        } else {
            endGame();
        }
    }

    /** Invoked on each game tick by <tt>GameThread</tt>. This will move the piece down,
        spawn a new one or lock the current one. */
    private final synchronized void tick()
    {
        // Each tick does one of three things: spawn a piece, lock a landed piece, or move the
        // piece down one step.
        if (currentPiece == null) {
            spawnPiece();
        } else if (currentPiece.isLanded()) {
            lockPiece();
        } else {
            currentPiece.stepDown();
        }
    }

    /** Starts the game if it has not started yet, otherwise pauses or resumes it. */
    private final synchronized void togglePause()
    {
        // game is not started yet?
        if (nextPiece == null) {
            resetGame();
        } else if (gameThread.suspended) {
            resumeGame();
        } else {
            pauseGame();
        }
    }


    public final synchronized void onKeyReleased(int keyCode)
    {
        // Only a release of the last pressed key counts; releasing an earlier key does nothing.
        if (keyCode == lastKeyData) {
            synchronized (pendingKeys) {
                // Drops a key that has already repeated. A key not yet applied stays queued, so a
                // short tap still acts once.
                if (!inputReady
			&& pendingKeys.size() == 1)
                    pendingKeys.removeAllElements();

                lastKeyCode = 0;
                inputReady = true;
                setSlowSpeed();
                holdUsed = false;

            }
        }
    }

    /** Queues a pressed key for the game thread. Key 16 toggles the pause; other keys
     are ignored while there is no movable piece or the game is suspended.*/
    public final synchronized void onKeyPressed(int keyCode, int keyData)
    {
        if (keyCode == 16) {
            togglePause();
        } else {
	    if(currentPiece == null || hardDropped || gameThread.suspended)
                return;
            // Each new press starts over with the slow first repeat.
            inputReady = true;
            holdUsed = false;

            lastKeyCode = keyCode;
            lastKeyData = keyData;
            pendingKeys.addElement(new Integer(keyCode));

            lastInputTime = System.currentTimeMillis();
        }

    }

    /** Picks a random piece that will be used in the game. */
    private final Tetromino pickRandomPiece()
    {
        // Returns one of seven shared Tetromino instances, not a new piece.
        int randomIndex = RandomUtil.nextBounded(pieces.length);
        return pieces[randomIndex];
    }
}
