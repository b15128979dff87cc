package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class that renders the board. 
 * make sure to pass bigger dimensions
 * to improve  overall image quality.
 */
public final class BoardRenderer{
    private final Board board;
    private CellSize cellSize = new CellSize();
    /**
     * Width of image
     */
    private int imageWidth;
    /**
     * Height of image
     */
    private int imageHeight;
    public int backgroundColor;
    private Image image;
    private Graphics graphics;
    /**
     * Holds board state of already drawn cells.
     */
    private int [][] drawnCells;
    
    public BoardRenderer(Board board, int backgroundColor, int width, int height){
        this.board = board;
        this.imageWidth = width;
        this.imageHeight = height;
        this.backgroundColor = backgroundColor;

        // Example, the menu logo on a 176 by 208 canvas: 176/32 = 5 and 52/5 = 10, so cells become
        // 5 px and the image 160 by 25.
        cellSize.width = width / this.board.width;
        cellSize.height = height / this.board.height;

        //Use the smaller size both horizontally and vertically so cells stay square.
        if(cellSize.width <= cellSize.height)
            cellSize.height = cellSize.width;
        else
            cellSize.width = cellSize.height;

        // The image may be smaller than requested, so callers center it by its own size.
        imageWidth = cellSize.width * this.board.width;
        imageHeight = cellSize.height * this.board.height;
        
        // Starts all 0, matching the background fill, so the first render draws only non-zero
        // cells. It is sized once, so the board's width and height must not change afterwards.
        drawnCells = new int [this.board.height][this.board.width];

        image = Image.createImage(imageWidth,imageHeight);
	graphics = image.getGraphics();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, imageWidth, imageHeight);       
    }
    
    /**
     * Renders board to image; only modified cells are redrawn.
     */
    public final Image render()
    {
        // cells and drawnCells are indexed [row][column].
        for(int i=0;i<board.height;i++)
            for(int j=0;j<board.width;j++)
                //Redraw if needed
                if(board.cells[i][j] != drawnCells[i][j])
                {
                    //Redraw and update drawnCells
                    drawnCells[i][j] = board.cells[i][j];
                    drawCell(graphics, j,i);
                }
        
        return image;
    }
    
    
    /**
     * Draws one cell; only used by render.
     */
    private final void drawCell(final Graphics graphics,
            final int x, final int y){
        final int value = board.cells[y][x];
        final int drawX = x * cellSize.width;
        final int drawY = y * cellSize.height;
        final int right = drawX + cellSize.width-1;
        final int bottom = drawY + cellSize.height-1;

        // Bevel: light edges on top and left, dark on right and bottom.
        if(value != 0)
        {
            graphics.setColor(colorOf(value, PieceColors.FILL_INDEX));
            graphics.fillRect(drawX, drawY, cellSize.width, cellSize.height);

            //Draw light half
            graphics.setColor(colorOf(value, PieceColors.LIGHT_INDEX));
            graphics.drawLine(drawX, drawY, right, drawY);
            graphics.drawLine(drawX, drawY, drawX, bottom);

            //Draw dark half
            graphics.setColor(colorOf(value, PieceColors.DARK_INDEX));
            graphics.drawLine(right, drawY, right, bottom);
            graphics.drawLine(drawX, bottom, right, bottom);
        }
        else
        {
            graphics.setColor(backgroundColor);

            graphics.fillRect(drawX, drawY, cellSize.width, cellSize.height);

        }
        
    }

    /**
     * Returns the color of a cell value.
     * @param value cell value, 1 to 7
     * @param position fill, light or dark index
     */
    private final int colorOf(int value,final int position) {
        // Values outside 1 to 7 give colour 0.
        switch(value){
            case 1: return PieceColors.piece1Colors[position];
            case 2: return PieceColors.piece2Colors[position];
            case 3: return PieceColors.piece3Colors[position];
            case 4: return PieceColors.piece4Colors[position];
            case 5: return PieceColors.piece5Colors[position];
            case 6: return PieceColors.piece6Colors[position];
            case 7: return PieceColors.piece7Colors[position];
        }
        return 0;
    }
    
}
