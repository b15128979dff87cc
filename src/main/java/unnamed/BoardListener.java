/*
 * Receives a Board after it changes; GameScreen implements it to schedule repaints.
 */
package unnamed;

public interface BoardListener{
    public void boardChanged(Board board);
}
