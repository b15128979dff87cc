/*
 * Holds three colors for each piece value, read by FILL_INDEX, LIGHT_INDEX and DARK_INDEX.
 * BoardRenderer picks the array by cell value 1 to 7, fills the cell, then draws its top-left
 * edges light and its bottom-right edges dark.
 */
package unnamed;

public final class  PieceColors{
    public static int [] piece1Colors = {0xFF0000,0xFB4040,0xB51010};
    public static int [] piece6Colors = {0xFF00,0x74FC74,0x1AF01};
    public static int [] piece2Colors = {0xDEFF,0x77EBFD,0x198A9};
    public static int [] piece3Colors = {0xFAFC44,0xFBFC8F,0xC2C401};
    public static int [] piece5Colors = {0xDC44FC,0xE88DFB,0xA403C6 };
    public static int [] piece7Colors = {0xA29C9E,0xC8C4C5,0x716F70 };
    public static int [] piece4Colors = {0xFAAF1E,0xFBCA6B,0xC48202};
    public static int FILL_INDEX = 0;
    public static int LIGHT_INDEX = 1;
    public static int DARK_INDEX = 2;
    
     
}
