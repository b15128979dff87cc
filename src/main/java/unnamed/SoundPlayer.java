package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads four AMR clips into prefetched players at construction. The indexes match resourcePaths.
 */
public final class SoundPlayer {

    public Player[] players;
    
    /** Resource paths of the AMR sounds, indexed by sound id. */
    public String[] resourcePaths =
            {"/explosion.amr","/stop.amr", "/excellent.amr",
             "/nextlevel.amr"};


    public SoundPlayer()
    {
        // One slot for each entry of resourcePaths.
        players = new Player[resourcePaths.length];
    
        try {
                for (int index = 0; index < resourcePaths.length; ++index) {
                    InputStream inputStream
			= getClass().getResourceAsStream(resourcePaths[index]);
                    
                    // A clip that fails to load leaves its slot null or unprefetched. The error is
                    // printed and the other clips still load.
                    try {
                        players[index] = Manager.createPlayer(inputStream, "audio/amr");
                    
                        if (players[index] != null) {
                            players[index].prefetch();
                        }
                    }catch (Exception error) {
                        error.printStackTrace();
                        System.out.println(error.getMessage());
                    }
                }
        }catch (Exception error) {
            error.printStackTrace();
        }
    
    }

    /** Restarts the sound with the given index (0 to 3) in the players array.
     @param soundId ID of the sound or audio to play */
        public final void playSound(int soundId) {
                
        try
        {
          // Any exception, including a null slot or an id outside 0 to 3, is printed and ignored.
          players[soundId].stop();
          players[soundId].setMediaTime(0);
          players[soundId].start();
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }

}
