package unnamed;

/** This is the game listener interface.
 * It allows for receiving events from {@link GameEngine}. */
public interface GameListener {


    /** Invoked when the score has been changed.
     * @param newScore  new score value
     */
    void onScoreChanged(int newScore);

    /** Invoked when the level has been changed.
     * @param newLevel  new level value
     */
    void onLevelChanged(int newLevel);

    /** Invoked when the game is paused. */
    void onPaused();

    /** Invoked when the game process is resumed from the paused state. */
    void onResumed();

    /** Invoked when the game is over. */
    void onGameOver();

    /** Invoked when a new game has been started. */
    void onGameStarted();

    /** Invoked when one to three lines have been cleared. */
    void onLineCleared();

    /** Invoked when four lines have been cleared. */
    void onTetris();

    /** Invoked when the current piece has been locked without clearing lines. */
    void onPieceLocked();

}
