/*
 * Draws the game on a full-screen canvas: the play field sits left of a side panel that starts at
 * panelX, the preview is at the top of the panel and the stats are below it. Engine callbacks set
 * fields and dirty flags and then call repaint, and paint redraws only the dirty parts. Pressed
 * keys become numeric event codes for the engine, and the commands toggle pause or leave to the
 * menu. Each time the canvas is shown while not paused, a new game starts. The high score is saved
 * on game over, on Exit and from the MIDlet's destroyApp.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements 
            CommandListener, BoardListener, GameListener{
    private Display display;
    private GameEngine model;
    private BoardRenderer boardRenderer, previewRenderer;
    public Canvas menu;
    private Command pauseCommand, exitCommand, resumeCommand;
    /**
     * boardChanged sets these flags, and resetView sets both.
     */
    public boolean previewDirty = true, boardDirty = true;
    private Font font, smallFont, bigFont;
    private int lineHeight;
    /**
     * Starting these at -1 makes sure the first drawStats draws the values, even though score and
     * level start at 0.
     */
    private int score = 0, shownScore = -1;
    private int level = 0, shownLevel = -1;
    /**
     * A value of -1 means the stored high score is not loaded yet, so drawStats reads it from
     * HighScoreStore and draws it.
     */
    private int highScore = -1;
    public boolean playing = true;
    private boolean paused = false;
    private boolean needsFullRedraw = true;
    private int panelX;
    private int boardAreaHeight;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Sound engine instance
     */
    private SoundPlayer sound = new SoundPlayer();
    /**
     * Black, used as the preview background and to clear stat values before they are redrawn.
     */
    private int panelColor = 0;
    
    public GameScreen(Display display, GameEngine model){
        super(false);
        setFullScreenMode(true);
        this.display = display;
        this.model = model;
        this.pauseCommand = new Command("Pause", Command.SCREEN, 1);
        this.exitCommand = new Command("Exit", Command.BACK, 1);
        this.resumeCommand = new Command("Resume", Command.SCREEN, 1);
        this.addCommand(exitCommand);
        this.addCommand(pauseCommand);
        this.setCommandListener(this);

        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        font = smallFont;
        this.lineHeight = font.getHeight();

        // The panel is as wide as the text "HighScore" plus 2 pixels, and the board gets the rest;
        // for example a 176-pixel canvas with a 50-pixel label gives panelX = 124.
        panelX = canvasWidth - font.stringWidth("HighScore") - 2;
        boardAreaHeight = canvasHeight;
        // BoardRenderer makes the cells square, so its image can be smaller than this area; paint
        // centers it. The preview gets half the board width and a quarter of its height.
        this.boardRenderer = new BoardRenderer(model.playField, 0x1B1B57, 
                panelX, boardAreaHeight);
        this.previewRenderer = new BoardRenderer(model.previewBoard, panelColor, 
                panelX/2, boardAreaHeight/4);
        
        // Changes to the play field and the preview go to boardChanged, and engine events go to
        // the GameListener methods.
        model.playField.listener = this;
        model.previewBoard.listener = this;
        model.listener = this;
    }
    		     
    public final void paint(Graphics g){
        if(playing && !paused)
        {
            if(needsFullRedraw)
            {
                // Clears the whole canvas and draws the "Next" label at the top of the panel.
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                drawLabel(g, "Next", 0, 0xFFFFFF);
                
                needsFullRedraw = false;
                highScore = -1;//Causes score operations on next update call

            }

            if(boardDirty)
            {
                Image boardImage = boardRenderer.render();  
                
                // Centers the board in the area left of the panel. For example, a 120x200 image
                // with panelX 124 and a 208-pixel canvas is drawn at x = 62-60 = 2, y = 104-100 =
                // 4.
                g.drawImage(boardImage, 
                        panelX/2-boardImage.getWidth()/2,
                        canvasHeight/2-boardImage.getHeight()/2
                        ,0);
                
                boardDirty = false;
            }

            if(previewDirty)
            {
                Image previewImage = previewRenderer.render(); 
                
                // The preview is centered in the panel and drawn one line down, below the "Next"
                // label at y 0.
                g.drawImage(previewImage, 
                        panelX+(canvasWidth-panelX)/2 - previewImage.getWidth()/2,
                        //Draw a bit lower
                        lineHeight
                        ,0);
                //No dirty update needed
            }

            drawStats(g);
        }
        else
        {
            if(!playing)
            {
                // "Game Over" is split into two big-font lines placed around the vertical middle.
                drawCentered(g, "Game", canvasHeight/2 - bigFont.getHeight()/2);
                drawCentered(g, "Over", canvasHeight/2 + bigFont.getHeight()/2);
            }
            else if(paused)
                drawCentered(g, "PAUSED", canvasHeight/2 - bigFont.getHeight()/2);
        }

    }
    
    /**
     * Forces a full repaint: the next paint clears everything, redraws both boards and, because
     * the shown values are -1, redraws every stat.
     */
    private final void resetView(){
        needsFullRedraw = true;
        previewDirty = true;
        boardDirty = true;
        shownScore = -1;
        shownLevel = -1;
        repaint();
    }
    
    /**
     * Draws text horizontally centered over the board, with a shadow, at the specified y value.
     */
    private final void drawCentered(Graphics g, String text, int y)
    {
        g.setFont(bigFont);
        g.setColor(0,0,0);
        // The black shadow is drawn one pixel right and down first, then the text is drawn over
        // it, centered on the board area rather than the whole canvas.
        g.drawString(text,panelX/2-bigFont.stringWidth(text)/2+1,y+1,0);
        g.setColor(0xFFCCFF);
        g.drawString(text,panelX/2-bigFont.stringWidth(text)/2,y,0);
    }
    
    public final void keyPressed(final int key){
        int event = 0;
        int gameAction = 0;
        try{
            // getGameAction throws IllegalArgumentException for an invalid key code; the exception
            // is swallowed and gameAction stays 0, so only the number keys can match.
            gameAction = this.getGameAction(key);
        }catch(Exception e){}
            
        if(playing){
            // Event codes passed to the game engine
            if(gameAction == Canvas.LEFT || key == KEY_NUM4)
                event = 1;//left
            else if(gameAction == Canvas.RIGHT || key == KEY_NUM6)
                event = 4;//right
            else if(gameAction == Canvas.UP || key == KEY_NUM2)
                event = 2;//rotate
            else if(gameAction == Canvas.DOWN || key == KEY_NUM8)
                event = 32;//down
            else if(gameAction == FIRE || key == KEY_NUM5)
                event = 8;//drop
            else if(key == KEY_NUM3)
                event = 64;

            // A key that matches nothing sends no event; the raw key code goes along with the
            // mapped event.
            if (event != 0)
                model.onKeyPressed(event,key);
        }else
        {
            // After game over, any key press returns to the menu.
            if(!playing)
                returnToMenu();
            
        }
    }
    
    private final void returnToMenu()
    {
        // menu is null until the MIDlet assigns it after construction.
        if(menu != null)
            display.setCurrent(menu);
    }

    private final void drawStats(Graphics g)
    {
        // The stats start a quarter of the board height plus one line down, below the preview.
        // Score, HighScore and Level are two lines apart, each one a label line followed by a
        // value line.
        final int top = boardAreaHeight/4 + lineHeight;
        
        boolean newHighScore = false;
        
        if(shownScore != score)
        {
            drawStat(g, "Score", score, top);
            
            // A score above the known high score also redraws the high score, so it follows the
            // score while it rises.
            if(score > highScore)
                newHighScore = true;
            
            shownScore = score;
        }
        
        if(highScore == -1 || newHighScore)
        {
            // The store is read once after each full redraw, when highScore has been reset to -1.
            if(highScore == -1)
                highScore = HighScoreStore.getScore();
            if(score > highScore)
                highScore = score;
            drawStat(g, "HighScore", highScore, top + 2*lineHeight);
        }
        
        
        if(shownLevel != level)
        {
            shownLevel = level;
            drawStat(g, "Level", level, top + 4*lineHeight);
        }
    }
    
    private final void drawLabel(Graphics g, String text, int top, int color)
    {
            g.setFont(font);
            g.setColor(color);
            // Centers the text in the panel; anchor 0 means top-left in MIDP, so top is the text's
            // top edge.
            g.drawString(text, panelX + (canvasWidth-panelX)/2 
                - font.stringWidth(text) /2, top, 0);
    }
    
    private final void drawStat(Graphics g, String statName, int statText, int top)
    {
        g.setColor(panelColor);
        // Only the value line is cleared, because the label above it does not change.
        g.fillRect(panelX + 1, top + lineHeight, canvasWidth - panelX - 1, lineHeight);
        
        drawLabel(g, statName, top, 0xFFFFFF);
        drawLabel(g, Integer.toString(statText), top + lineHeight, 0xFFC800);
    }
   
    public final void boardChanged(Board board) {
        // Any board that is not the play field is treated as the preview.
        if(board == model.playField)
            boardDirty = true;
        else
            previewDirty = true;
        
        repaint();
    }

    public final void onScoreChanged(final int newScore) {
        score = newScore;
    }

    /**
     * Swaps Pause for Resume, so the command shown matches the state.
     */
    public final void onPaused() {
        this.paused = true;
        removeCommand(pauseCommand);
        addCommand(resumeCommand);        
        repaint();
    }

    public final void onResumed() {
        this.paused = false;
        removeCommand(resumeCommand);
        addCommand(pauseCommand);
        resetView();
    }

    public final void onGameOver() {
        saveHighScore();
        playing = false;
        repaint();
    }

    public final void onGameStarted() {
        playing = true;
        resetView();
    }

    public final void onLevelChanged(int newLevel) {
        sound.playSound(3);
        level = newLevel;
    }
    
    /**
     * Showing the canvas from the menu's Start therefore begins a new game; when paused, the
     * current game is kept.
     */
    public final void showNotify(){
        if(!paused)
            model.restartGame();
    }

    public final void commandAction(Command command, Displayable d) {
        // Both Pause and Resume send event 16 to the engine, which decides the new state and
        // reports back through onPaused or onResumed.
        if(command == pauseCommand || command == resumeCommand)
            model.onKeyPressed(16,0);
        else    
        {
            // The only other command added is Exit: it saves the high score, ends the engine's
            // game and shows the menu.
            saveHighScore();
            model.terminate();
            returnToMenu();
        }
    }
    
    /**
     * Called on game over, by the Exit command and by the MIDlet's destroyApp.
     */
    public final void saveHighScore()
    {
        // A tie is saved too. The stored score is read here, since highScore is loaded only by the
        // first paint.
        if(score >= HighScoreStore.getScore())
            HighScoreStore.saveScore(score);
    }
    
    public final void keyReleased(int keyCode)
    {
        // Unlike keyPressed, the raw key code is passed on without mapping.
        this.model.onKeyReleased(keyCode);
    }
    
    /**
     * Each engine event plays its own sound index.
     */
    public final void onLineCleared(){
        sound.playSound(0);
    }
    public final void onTetris(){
        sound.playSound(2);
    }
    public final void onPieceLocked(){
        sound.playSound(1);
    }
}
