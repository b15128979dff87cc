package unnamed;

/**
 * A falling piece: four cell offsets around (x, y), turned in quarter steps. While placed, its
 * cells are written into the board with colorIndex, and value 0 erases them.
 */
public final class Tetromino {
    private Board board = null;
    private int x = 0, y = 0;
    public int rotation = 0;
    /**
     * Distinct orientations: 1 for shape 1, 2 for shapes 2 to 4, 4 for the rest.
     */
    private int rotationCount = 4;
    private int[] cellDx = new int[4];
    private int[] cellDy = new int[4];
    private int colorIndex = 0;
    
    /**
     * Creates a piece of the specified shape.
     * @param shape shape number, 1 to 7
     * @throws java.lang.IllegalArgumentException invalid shape is passed. 
     */
    public Tetromino(int shape) throws IllegalArgumentException{
        setShape(shape);
    }

    /**
     * Resets position and rotation and drops the board reference before checking the shape, so an
     * invalid shape still leaves the piece reset and unplaced.
     */
    private final void setShape(int shape) throws IllegalArgumentException{

        board = null;
        x = 0;
        y = 0;

        rotation = 0;
        // colorIndex is the cell value written to the board and differs from the shape number.
        // Shape 2 writes 3, which picks piece3Colors.
        switch(shape)
        {
            case 1:
                rotationCount = 1;
                colorIndex = 1;
                cellDx[0] = -1; cellDy[0] = 0;
                cellDx[1] = 0; cellDy[1] = 0;
                cellDx[2] = -1; cellDy[2] = 1;
                cellDx[3] = 0; cellDy[3] = 1;
                break;
            case 2:
                rotationCount = 2;
                colorIndex = 3;
                cellDx[0] = -2; cellDy[0] = 0;
                cellDx[1] = -1; cellDy[1] = 0;
                cellDx[2] = 0; cellDy[2] = 0;
                cellDx[3] = 1; cellDy[3] = 0;
                break;
            case 3:
                rotationCount = 2;
                colorIndex = 4;
                cellDx[0] = 0; cellDy[0] = 0;
                cellDx[1] = 1; cellDy[1] = 0;
                cellDx[2] = -1; cellDy[2] = 1;
                cellDx[3] = 0; cellDy[3] = 1;
                break;
            case 4:
                rotationCount = 2;
                colorIndex = 6;
                cellDx[0] = -1; cellDy[0] = 0;
                cellDx[1] = 0; cellDy[1] = 0;
                cellDx[2] = 0; cellDy[2] = 1;
                cellDx[3] = 1; cellDy[3] = 1;
                break;
            case 5:
                rotationCount = 4;
                colorIndex = 7;
                cellDx[0] = -1; cellDy[0] = 0;
                cellDx[1] = 0; cellDy[1] = 0;
                cellDx[2] = 1; cellDy[2] = 0;
                cellDx[3] = 1; cellDy[3] = 1;
                break;
            case 6:
                rotationCount = 4;
                colorIndex = 2;
                cellDx[0] = -1; cellDy[0] = 0;
                cellDx[1] = 0; cellDy[1] = 0;
                cellDx[2] = 1; cellDy[2] = 0;
                cellDx[3] = -1; cellDy[3] = 1;
                break;
            case 7:
                rotationCount = 4;
                colorIndex = 5;
                cellDx[0] = -1; cellDy[0] = 0;
                cellDx[1] = 0; cellDy[1] = 0;
                cellDx[2] = 1; cellDy[2] = 0;
                cellDx[3] = 0; cellDy[3] = 1;
                break;
            default:
                throw new IllegalArgumentException("No figure constant: " + shape);
        }
        

    }
    
    public final boolean isPlaced()
    {
        return board != null;
    }
    
    /**
     * Places this object on board.
     * If cells of the object overlay with existing cells, this object is not placed.
     * @param board the board to place this object on
     * @param centered true to place the object in the middle of the board
     * @return true if object was placed successfully, false otherwise.
     */
    public final boolean place(Board board, boolean centered)
    {
        // detach only forgets the board; cells already painted stay where they are.
        if(isPlaced())
            detach();

        //Let's place the figure into the upper center of the board.
        x = 0;
        y = 0;
        int newX = board.width / 2;
        int newY = 0;
        
        // Not centered: with shape 1 at rotation 0 (dy 0, 0, 1, 1) newY ends at -1, so the lower
        // row enters at row 0 and the upper row starts above the board.
        if(centered)
            newY = board.height / 2;
        else
            for(int i=0;i<cellDx.length;i++)
                if(rotatedDy(i,rotation)+newY>0)
                    newY = -rotatedDy(i,rotation);

        // Set before canPlace, which reads the board. It is cleared again on failure so isPlaced
        // stays false.
        this.board = board;

        if(!canPlace(newX, newY, rotation))
        {
            this.board = null;
            return false;
        }
        x = newX;
        y = newY;
            //That is, placement WORKED, dump cells to board.

        paintCells(colorIndex);

        board.notifyChanged();
        return true;
    }
    
    /**
     * Detaches this object from board, without redrawing cells
     */
    public final void detach()
    {
        board = null;
    }
    
    public final boolean isVisible()
    {
        if(!isPlaced())
            return false;

        // Any cell above row 0 makes the piece count as not visible.
        for(int i=0;i<cellDx.length;i++)
            if(y + rotatedDy(i,rotation) < 0)
                return false;

        return true;
    }
    
    /**
     * Moves this object down by specified lines; does nothing if move can't be performed.
     * @param amount The number of lines to move this object down
     */
    public final void shiftDown(int amount)
    {
        if(!isPlaced())
            return;

            //Check if can place.
        if(canPlace(x, y + amount, rotation))
        {
            //That is, placement works, so delete the old cells,
            //move the figure,
            //and dump new cells to the board.

            paintCells(0);

            // The old cells were erased first because the old and new positions can overlap.
            // Painting first and erasing after would clear the shared cells.
            y += amount;

            paintCells(colorIndex);

            board.notifyChanged();
        }
    }
    
    /**
     * Equivalent to shiftDown(1).
     */
    public final void stepDown()
    {
        shiftDown(1);
    }
    
    /**
     * Also true when the piece is not placed.
     */
    public final boolean isLanded()
    {
        if(isPlaced() && canPlace(x,y+1,rotation))
            return false;
        return true;
    }
    
    /**
     * Moves this object left; does nothing if move can't be performed.
     */
    public final void moveLeft()
    {
        if(!isPlaced())
            return;

            //Check if can place.
        if(canPlace(x - 1, y, rotation))
        {
            //That is, placement works, so delete the old cells,
            //move the figure,
            //and dump new cells to the board.

            paintCells(0);

            x--;

            paintCells(colorIndex);

            board.notifyChanged();
        }
    }

    /**
     * Moves this object right; does nothing if move can't be performed.
     */
    public final void moveRight()
    {
        if(!isPlaced())
            return;

            //Check if can place.
        if(canPlace(x + 1, y, rotation))
        {
            //That is, placement works, so delete the old cells,
            //move the figure,
            //and dump new cells to the board.

            paintCells(0);

            x++;

            paintCells(colorIndex);

            board.notifyChanged();
        }
    }
    
        
    /**
     * Moves this object down until it makes contact 
     * with any already placed cells or bottom border.
     */
    public final void hardDrop()
    {
        int landY = y;
        if(!isPlaced())
            return;


        // canPlace ignores the piece's own current cells, so the piece never blocks itself while
        // probing rows below.
        while(canPlace(x, landY + 1, rotation))
            landY++;

        if(landY != y)
        {
            //That is, placement works, so delete the old cells,
            //move the figure,
            //and dump new cells to the board.

            paintCells(0);

            y = landY;

            paintCells(colorIndex);

            board.notifyChanged();
        }
    }
    
    /**
     * Sets the specified rotation
     * @param newRotation The rotation to set, taken modulo rotationCount.
     */

    public final void setRotation(int newRotation)
    {
        // newRotation must not be negative, since Java's % keeps the sign (-1 % 4 is -1). An
        // unplaced piece takes the value without a collision check.
        newRotation %= rotationCount;

        if(!isPlaced())
        {
            rotation = newRotation;
            return;
        }

        if(canPlace(x, y, newRotation))
        {
            paintCells(0);
            rotation = newRotation;
            paintCells(colorIndex);
            board.notifyChanged();
        }
    }

/**
 * Sets randomized rotation value.
 */
    public final void randomizeRotation(){
        setRotation(RandomUtil.nextBounded(4)%rotationCount);
    }

    /**
     * Rotates this object clockwise; does nothing 
     * if the original object is rotation-less, or the rotation can't be performed.
     */
    public final void rotateClockwise()
    {
        if(rotationCount == 1)
            return;
        setRotation((rotation + 1) % rotationCount);
    }
    
    /**
     * Rotates this object counter-clockwise; does nothing 
     * if the original object is rotation-less, or the rotation can't be performed.
     */
    public final void rotateCounterClockwise()
    {
        if(rotationCount == 1)
            return;
        // Uses % 4, not rotationCount, and setRotation then reduces the result. With rotationCount
        // 2, rotation 0 gives 3, which is reduced to 1.
        setRotation((rotation + 3) % 4);
    }

    //Private functions from here
    
    private final boolean occupies(int dx, int dy)
    {
        //If a cell of this object is at dx and dy, return true.
        for(int i=0;i<cellDx.length;i++)
            if(dx == x + rotatedDx(i,rotation) && dy == y + rotatedDy(i,rotation))
                return true;
        return false;
    }

    /**
     * Cells the piece occupies now count as free, so a one-step move that overlaps its old
     * position is allowed. Needs board to be set.
     */
    private final boolean canPlace(int newX, int newY, int newRotation)
    {
        int rdx, rdy;
        int i;
        //for all cells
        for(i=0;i<cellDx.length;i++)
        {
            rdx = newX + rotatedDx(i,newRotation);
            rdy = newY + rotatedDy(i,newRotation);
            if(occupies(rdx,rdy))
                continue;
            if(!board.isCellFree(rdx, rdy))
                return false;
        }

        return true;
    }

    /**
     * Quarter turn: rotation 1 maps offset (dx, dy) to (-dy, dx), so cell (1, 0) goes to (0, 1).
     * Rotation 2 gives (-1, 0).
     */
    private final int rotatedDx(int i, int r)
    {
        switch(r % 4)
        {
        case 0:return cellDx[i];case 1:return -cellDy[i];
        case 2:return -cellDx[i];
        case 3: return cellDy[i];
        }
        return 0;
    }

    private final int rotatedDy(int i, int r)
    {
        switch(r % 4)
        {
        case 0:return cellDy[i];case 1:return cellDx[i];
        case 2:return -cellDy[i];
        case 3: return -cellDx[i];
        }
        return 0;
    }
    
    /**
     * 
     * @param colorIndexToSet cell value to write; 0 erases the cells
     */
    private final void paintCells(int colorIndexToSet)
    {
        // Writes all four cells at the current x, y and rotation, so callers change those only
        // between an erase and a repaint.
        int rdx,rdy,i;
        for(i=0;i<cellDx.length;i++)
        {
            rdx = x + rotatedDx(i,rotation);
            rdy = y + rotatedDy(i,rotation);

            //update position properly
            board.setCell(rdx, rdy, colorIndexToSet);
        }
    }
}
