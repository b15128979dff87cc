/*
 * Shows the start menu: a logo built once from a digit grid through BoardRenderer, and a framed
 * list of three items below it, centered as one block. A full redraw happens only on the first
 * paint after showNotify; after that, the list alone is redrawn when the selection changes. Up and
 * Down move the selection and wrap around. Fire or 5 selects an item: Start shows the game canvas,
 * while Help and About show alerts that stay until dismissed and then return here.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Canvas{
    private Image logo;
    private Font font;
    private int lineHeight;
    private Display display;
    private Canvas game;
    private int width,height;
    private String [] items = {"Start game","Help","About"};
    /**
     * Menu position on the screen
     * 0 is on top
     */
    private int menuTop = 0;
    private int selected = 0;
    /**
     * A value of -1 forces drawMenu on the next paint.
     */
    private int lastSelected = -1;
    /**
     * Computed on the first drawMenu as the width of the widest item.
     */
    private int itemWidth = -1;
    /**
     * Also used as the logo background.
     */
    private int unselectedColor = 0;
    private boolean needsRedraw = true;
    
    public MenuScreen(Display display, Canvas game){
        this.display = display;
        this.game = game;
        this.width = getWidth();
        this.height = getHeight();
        
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }
    
    private final void buildBackground()
    {
        // Each digit becomes one cell value: 0 leaves the background, and 1 to 7 pick piece
        // colors. Five rows of 32 digits match Board(32,5).
        String [] logo = {
            "00100220030003044444055500600777",
            "00102002033033000400050050607000",
            "00102222030303000400055500600770",
            "10102002030003000400050050600007",
            "11102002030003000400050050607770"
        };
        Board board = new Board(32,5);
        // The cells shrink to fit both limits. For example, a 176x208 screen gives min(176/32,
        // 52/5) = 5, so the logo is 160x25.
        BoardRenderer boardRenderer = new BoardRenderer(board, 
                unselectedColor, width, height/4);
        for(int i=0;i<logo.length;i++){
            char [] chars = logo[i].toCharArray();
            for(int j=0;j<chars.length;j++)
                board.setCell(j,i,Integer.parseInt(String.valueOf(chars[j])));            
        }
        // The renderer starts with every cell recorded as 0, so only the nonzero digits are
        // painted over the background.
        this.logo = boardRenderer.render();
    }
    
    private final void drawMenu(Graphics g)
    {
        g.setFont(font);
        int top = menuTop;
        
        // itemWidth starts at -1, so Math.max over the items leaves it at the widest item.
        if(itemWidth < 0)
            for(int i=0;i<items.length;i++)
                itemWidth = Math.max(itemWidth,font.stringWidth(items[i]));
        
        final int w = itemWidth;
        
        g.setColor(255,255,255);
        // The frame is w+3 wide and centered; each row's highlight is inset 2 pixels inside it.
        final int left = (width/2)-(w/2+3);
        
        for(int i=0;i<items.length;i++)
        {
            // The value 255 is pure blue as 0xRRGGBB; the other rows are filled with
            // unselectedColor.
            g.setColor(i==selected ? 255 : unselectedColor);
            g.fillRect(left+2, top + i*lineHeight + 2, 1 + w, lineHeight);
            g.setColor(255,255,255);
            g.drawString(items[i], width/2-font.stringWidth(items[i])/2,
                    top+i*lineHeight + 2, 0);
        }
        
        g.drawRect(left,top,w+3,lineHeight*items.length+3);
    }
  
    public final void paint(Graphics g){
        if(this.needsRedraw)
        {
            g.fillRect(0, 0, width, height);
            if(logo == null)
                buildBackground();
            // The logo, one blank line and the item lines form one block that is centered
            // vertically.
            final int totalHeight = (logo.getHeight() + (items.length + 1) * lineHeight); 
            
            g.drawImage(logo,(width/2) -(logo.getWidth()/2), 
                    height/2 - totalHeight/2,0);
            
            menuTop = height/2 - totalHeight/2 + logo.getHeight() + lineHeight;
            // The canvas was just cleared, so the list must be drawn again whatever the selection
            // is.
            lastSelected = -1;
            
            this.needsRedraw = false;
            
        }
        if(lastSelected != selected)
        {
            drawMenu(g);
            lastSelected = selected;
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        final int gameAction = this.getGameAction(keyCode);
        if(gameAction == Canvas.FIRE || keyCode == KEY_NUM5)
            selectItem(selected);
        else if(gameAction == Canvas.UP || keyCode == KEY_NUM2)
        {
            // Up from the first item wraps to the last one (0 to 2).
            selected = (selected - 1 >= 0) ? selected - 1 : items.length - 1;
            repaint();
        }
        else if(gameAction == Canvas.DOWN || keyCode == KEY_NUM8)
        {
            // Down from the last item wraps to the first one: 2 becomes 3 % 3 = 0.
            selected = ++selected % items.length;
            repaint();
        }
    }
    
    private final void selectItem(int item){
        Alert alert;
        switch(item)
        {
            case 0 :
                display.setCurrent(game);
                break;
            case 1 : 
                alert = new Alert("Help",
"Pause by pressing 'Pause'.\nControl over current piece:"+
"\nLeft or 4 moves the current piece left." +
" Right or 6 moves it right. Up or 2 rotates the piece." +
" 8 or Down moves the piece down. Fire or 5  drops it."
                        ,null,null);
                alert.setTimeout(Alert.FOREVER);
                // After the alert is dismissed the menu comes back, and showNotify then makes it
                // redraw fully.
                display.setCurrent(alert,this);
                break;
            case 2 : 
                Image logo = null;
                try{
                    // If the image fails to load, the alert is shown without it.
                    logo = Image.createImage("/logo-sm.png");
                }catch(IOException e){}
                
                alert = new Alert("Jamtris", 
"Jamtris is distributed under the terms of the GNU General Public License."
+" The License and more Open Source J2ME games can be found at http://opengames.example/"
  
                ,logo, null);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert,this);
                break;
        }
    }

    public final void showNotify() {
        // Each time the menu is shown, the next paint does a full redraw.
        this.needsRedraw = true;
    }
}
