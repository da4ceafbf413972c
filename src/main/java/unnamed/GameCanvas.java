/*
 * Runs the game: a background thread ticks every 100 ms, copies the key state into a snapshot and,
 * while holding the canvas lock, updates the player and then every other sprite, repainting when
 * any reports a change. Sprites live in a fixed array of 51 slots whose index sets both update and
 * draw order, so the maze in slot 0 is painted first and the HUD in slot 32 last. Most state is
 * static and is shared with the sprites through the accessors and through helpers such as
 * placeSprite and findOverlapping. A menu list starts and resumes games, and its Continue row sits
 * at the top while a game is in progress.
 */
package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements CommandListener, Runnable
{
    /**
     * Each pair is a sprite slot and a type code: 1 key, 2 girl, 3 first hideout, 4 its partner, 5
     * enemy hunter. Three type-2 rows and four type-5 rows exactly fill the girls and enemies
     * arrays, and the type-4 row must come after the type-3 row because it links to exit.
     */
    private static final byte[][] spawnTable = { { 1, 3 }, {2, 4}, {9, 1}, {10, 2}, {11, 2}, {12, 2}, {13, 5}, {14, 5}, {15, 5}, {16, 5}};
    public static final Random random = new Random (System.currentTimeMillis());
    private static final Girl[] girls = new Girl[3];
    private static final Hunter[] enemies = new Hunter[4];
    public static Key key;
    private static Hideout exit;

    /**
     * Created only when the platform does not double buffer; paint then draws into it and copies
     * it to the screen in one step.
     */
    private static Image backBuffer = null;
    private static final Sprite[] sprites = new Sprite[51];
    private static Thread gameThread;
    /**
     * Cleared by hideNotify to end the run loop; run checks it again under the lock before each
     * update.
     */
    private static volatile boolean running = true;
    private static long lastUpdateTime = 0;
    /**
     * Key events write input; each tick copies it into inputSnapshot so that one update sees a
     * single consistent set of flags.
     */
    private static final InputState input = new InputState(), inputSnapshot = new InputState();
    private static boolean resumeRequested = false, inMenu = true;
    private static final SpriteStack overlapping = new SpriteStack();
    private static Maze maze;
    private static Hunter player;
    private static Hud hud;
    private static boolean gameEnded = false;
    /**
     * Update ticks still to wait after the game ends before the high-score check; 20 ticks at 100
     * ms is about two seconds.
     */
    private static byte gameOverDelay = 20;
    private static byte level = 0;
    
    // Menu configuration
    private static byte continueAdded = 0;
    /**
     * Stays -1, so continueIndex + continueAdded is 0, the Continue row, only while that row
     * exists; without the row the sum is -1 and matches no row.
     */
    private static byte continueIndex = -1;
    /**
     * These positions are recorded before any Continue row exists; commandAction adds
     * continueAdded to each, so with Continue present New Game, recorded at 0, is found at 1.
     */
    private static byte newGameIndex, highScoresIndex, soundIndex, instructionsIndex, aboutIndex, exitIndex;
    private static List menu;
    
    // Sound
    private static Player keySound = null, musicPlayer = null;
    
    // Splash
    private boolean splash = false;
    private Image splashImage;

    /**
     * Cleared by the soft keys that open the menu; commandAction then consumes one command and
     * sets it again.
     */
    private static boolean skipNextCommand = true;
    
    public GameCanvas (boolean splash)
    {
        setFullScreenMode (true);
        this.splash = splash;
    
        // getHeight is fixed at 220, so the buffer is the screen width by 220 pixels.
        if (!splash && !isDoubleBuffered())
            backBuffer = Image.createImage (getWidth(), getHeight());
        else if (splash)
            splashImage = MazeHunt.loadImage ("/images/front.png");
    }

    public final void initialize()
    {
        try
        {
            // The maze goes in first because sprites placed later by their onStart calls search it
            // for open areas; the player comes before the spawn table because girls and the key
            // position themselves around it.
            maze = new Maze();
            addSprite ((byte)0, maze);
            Runtime.getRuntime().gc();
            ChalkPool.initPool();
            Runtime.getRuntime().gc();
            player = new Hunter (true);
            addSprite ((byte)20, player);
            Runtime.getRuntime().gc();
            byte type, slot;
            int girlsIn = 0, enemiesIn = 0;

            for (int i = 0;i < spawnTable.length;++i)
            {
                slot = spawnTable[i][0];
                type = spawnTable[i][1];

                if (type == 1)
                {
                    key = new Key();
                    addSprite(slot, key);
                }
                else if (type == 2)
                {
                    final Girl g = new Girl();
                    girls[girlsIn++] = g;
                    addSprite(slot, g);
                }
                else if (type == 3)
                {
                    exit = new Hideout (null);
                    addSprite(slot, exit);
                }
                else if (type == 4)
                {
                    // Second hideout linked to the first one
                    exit.partner = new Hideout (exit);
                    addSprite(slot, exit.partner);
                }
                else if (type == 5)
                {
                    final Hunter h = new Hunter (false);
                    enemies[enemiesIn++] = h;
                    addSprite (slot, h);
                }
                else
                    throw new RuntimeException ("Unknown type: " + type);
            }

            hud = new Hud();
            addSprite ((byte)32, hud);
            Runtime.getRuntime().gc();
            // Item positions are saved from append so that commands can still be matched to rows
            // after Continue shifts them.
            menu = new List ("Menu", List.IMPLICIT);
            newGameIndex = (byte)menu.append("New Game", null);
            highScoresIndex = (byte)menu.append("High Scores", null);
            soundIndex = (byte)menu.append(MazeHunt.soundOn ? "Sound On" : "Sound Off", null);
            instructionsIndex = (byte)menu.append("Instructions", null);
            aboutIndex = (byte)menu.append("About", null);
            exitIndex = (byte)menu.append("Exit", null);
            menu.addCommand (MazeHunt.okCommand);
            menu.setCommandListener (this);
            
            // Without the media API both players stay null, and the sound code checks for null
            // before using them.
            if (isMidiSupported())
            {
                keySound = loadSound("/sounds/mazehunt-key.mid");
                musicPlayer = loadSound("/sounds/mazehunt-music.mid");
            }
            
            Runtime.getRuntime().gc();
        }
        catch (Exception e)
        {
            // A failure here is only printed, which leaves later fields such as the menu unset.
            e.printStackTrace();
        }
        
        Runtime.getRuntime().gc();
    }
    
    public Displayable getMenu() {
        // Removing first keeps Back from being added twice; it is offered only during a game, when
        // there is something to go back to.
        menu.removeCommand (MazeHunt.backCommand);
        if (!inMenu)
            menu.addCommand (MazeHunt.backCommand);
        return menu;
    }
    
    public final void paint (Graphics gfx)
    {
        try
        {
            if (splash)
            {
                // Draw splash
                gfx.setColor (0);
                gfx.fillRect (0, 0, getWidth(), getHeight());
                if (splashImage == null)
                    splashImage = MazeHunt.loadImage ("/images/front.png");
                          
                if (splashImage != null)
                {
                    gfx.drawImage (splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    // A later splash repaint loads the image again above.
                    splashImage = null; // Release for GC
                }
            }
            else
            {
                // Opens the clip to the full canvas, so every paint redraws all sprites whatever
                // region was requested.
                gfx.setClip (0, 0, getWidth(), getHeight());
                Graphics original = null;
                
                if (backBuffer != null)
                {
                    original = gfx;
                    gfx = backBuffer.getGraphics();
                    gfx.setClip (original.getClipX(), original.getClipY(), original.getClipWidth(), original.getClipHeight());
                }
                
                // Holding the canvas lock keeps paint from drawing while the game thread is
                // partway through an update.
                synchronized (this)
                {
                    for (int i = 0;i < sprites.length;++i)
                    {
                        Sprite s = sprites[i];
                        if (s != null)
                            s.draw (gfx);
                    }
                }
                
                if (backBuffer != null)
                    original.drawImage (backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void addSprite (final byte priority, final Sprite s)
    {
        // A slot holds one sprite, and adding to an occupied slot replaces it. onStart runs at
        // once, so anything it needs, such as the maze and the player, must already be in place.
        sprites[priority] = s;
        s.onStart();
    }
    
    public final void showNotify()
    {
        synchronized (this)
        {
            // Only one game thread runs at a time, and the splash canvas never starts one.
            if (gameThread == null && !splash)
            {
                running = true;
                gameThread = new Thread (this);
                gameThread.start();
            }

            // Clearing all key flags drops any key that was held when the canvas was hidden and
            // whose release was never seen.
            if (!splash)
                clearInputIfReleased (false);
        }
    }
    
    public final void hideNotify()
    {
        synchronized (this)
        {
            if (gameThread != null && !splash)
            {
                running = false; // Stops the game loop
                // Nulling the thread lets the next showNotify start a fresh loop.
                gameThread = null;

                if (musicPlayer != null)
                {
                    try
                    {
                        musicPlayer.stop();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final void commandAction (Command c, Displayable d)
    {
        if (!skipNextCommand)
        {
            // Swallow the first command after the menu was opened from a soft key
            skipNextCommand = true;
            return;
        }

        if (c == MazeHunt.okCommand || c == List.SELECT_COMMAND)
        {
            if (menu.getSelectedIndex() == exitIndex + continueAdded)
                MazeHunt.instance.destroyApp (true);
            else if (menu.getSelectedIndex() == continueIndex + continueAdded)
                MazeHunt.showGame();
            else if (menu.getSelectedIndex() == newGameIndex + continueAdded)
            {
                startGame();
                MazeHunt.showGame();
            }
            else if (menu.getSelectedIndex() == highScoresIndex + continueAdded)
                MazeHunt.showHighScores();
            else  if (menu.getSelectedIndex() == soundIndex + continueAdded)
            {
                MazeHunt.saveSoundSetting (!MazeHunt.soundOn);
                menu.set (soundIndex + continueAdded, MazeHunt.soundOn ? "Sound On" : "Sound Off", null);
            }
            else if (menu.getSelectedIndex() == aboutIndex + continueAdded)
                MazeHunt.showAbout();
            else if (menu.getSelectedIndex() == instructionsIndex + continueAdded)
                MazeHunt.showInstructions();
        }
        else if (c == MazeHunt.backCommand)
            MazeHunt.showGame();
    }

    public final Maze getMaze() { return maze; }
    public final Hunter getPlayer() { return player; }
    public final Hud getHud() { return hud; }
    public final byte getLevel() { return level; }
    
    public final void nextLevel()
    {
        // The bonus is five points per remaining time unit, added before anything else; for
        // example, 30 left gives 150.
        hud.addScore(5 * hud.timeLeft);
        
        // Levels run from 0 to 8, so finishing level 8 completes the game instead of advancing.
        if (level >= 8)
        {
            gameComplete();
        }
        else
        {
            ++level;
            hud.resetTimer();
            exit.advance(null);
            key.reset();

            for (byte i = 0;i < girls.length;++i)
                girls[i].reset();
            
            for (byte i = 0;i < enemies.length;++i)
            {
                Sprite e = enemies[i];
                // Only enemies more than 200 away on either axis are reset; nearer ones keep their
                // positions.
                if (Math.abs(e.getX() - player.getX()) > 200 || Math.abs(e.getY() - player.getY()) > 200)
                    e.reset();
            }

            hud.gainLife();
            // Levels are stored from 0 but shown from 1.
            hud.showMessage("Level " + (getLevel() + 1), "");
        }
    }
    
    private boolean update (final InputState input)
    {
        if (musicPlayer != null) {
            // Restart the background music when it is not playing
            try {
                // Loops the music without end whenever it is found stopped, but not while the key
                // sound that stopped it is still playing.
                if (MazeHunt.soundOn && running && musicPlayer.getState() != Player.STARTED &&
                    (keySound == null || keySound.getState() != Player.STARTED)) {
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After a game ends, update waits gameOverDelay ticks and then offers name entry if the
        // score qualifies; returning false skips all sprite updates and the repaint for that tick.
        if (gameEnded && inMenu && !resumeRequested)
        {
            if (gameOverDelay == 0)
            {
                gameEnded = false;
                
                if (MazeHunt.isHighScore (hud.score))
                {
                    MazeHunt.showNameEntry(hud.score);
                    return false;
                }
            }
            else
                gameOverDelay--;
        }

        // Reset game
        boolean redraw = false;
        if (resumeRequested)
        {
            startGame();
            redraw = true;
        }

        if (!inMenu)
        {
            // The player moves first so that every other sprite updates against its new position.
            // The update call is written before the || so it is never skipped once redraw is true.
            redraw = player.update (input) || redraw;

            for (byte i = 0;i < sprites.length;++i)
            {
                Sprite s = sprites[i];
                if (s != null && s != player)
                    redraw = s.update(input) || redraw;
            }
        }

        return redraw;
    }

    public short mirrorCoordinate (short val) {
        // Maps a value v to 201 - v, for example 1 to 200; applying it twice returns the original
        // value.
        return (short)(201 - val);
    }
    
    public int getHeight()
    {
        // The reported height is fixed at 220 whatever the screen size, and both paint's clip and
        // the back buffer use it.
        return 220;
    }
    
    public final void keyPressed (int keyCode)
    {
        if (splash)
            return; // The splash screen ignores input
    
        // Key codes 21 and 22 bypass game input: they open the menu and arm the one-command skip.
        if (keyCode == 21 || keyCode == 22)
        {
            skipNextCommand = false;
            MazeHunt.display.setCurrent (this.getMenu());
            return;
        }
        
        synchronized (input)
        {
            // Actions are resolved through getGameAction, and the '5' key code also counts as
            // fire.
            int code = getGameAction(keyCode);
            
            if (code == Canvas.LEFT)
                input.left = true;
            else if (code == Canvas.RIGHT)
                input.right = true;
            else if (code == Canvas.UP)
                input.up = true;
            else if (code == Canvas.DOWN)
                input.down = true;
            else if (code == Canvas.FIRE || keyCode == '5')
                input.fire = true;
        }
    }
    
    public final void keyReleased (int keyCode)
    {
        if (splash)
            return; // The splash screen ignores input

        synchronized (input)
        {
            int code = getGameAction(keyCode);
            
            if (code == Canvas.LEFT)
            {
                // A release for a key that is not recorded as held clears every flag instead,
                // which resynchronises after missed events; for example, releasing LEFT while left
                // is false clears all five flags.
                if (clearInputIfReleased(input.left))
                    input.left = false;
            }
            else if (code == Canvas.RIGHT)
            {
                if (clearInputIfReleased(input.right))
                    input.right = false;
            }
            else if (code == Canvas.UP)
            {
                if (clearInputIfReleased(input.up))
                    input.up = false;
            }
            else if (code == Canvas.DOWN)
            {
                if (clearInputIfReleased(input.down))
                    input.down = false;
            }
            else if ((code == Canvas.FIRE || keyCode == '5') && clearInputIfReleased(input.fire))
                input.fire = false;
        }
    }

    private boolean clearInputIfReleased (boolean keyDown)
    {
        // Returns whether the key was down; if it was not, all input is cleared.

        if (!keyDown)
            keyDown = input.left = input.right = input.up = input.down = input.fire = false;
        // The chained assignment also sets keyDown to false, so the caller's own clear is skipped
        // when everything was already reset.
        return keyDown;
    }
    
    public final void gameOver()
    {
        // Removes the Continue row so the saved indices match the rows again without an offset.
        if (continueAdded == 1)
        {
            menu.delete (0);
            continueAdded = 0;
        }

        gameEnded = true;
        // Restarts the countdown that update uses before the high-score check.
        gameOverDelay = 20;
        inMenu = true;
        hud.showMessage ("GAME OVER", "");
    }

    private void gameComplete()
    {
        if (continueAdded == 1)
        {
            menu.delete (0);
            continueAdded = 0;
        }

        gameEnded = true;
        gameOverDelay = 20;
        inMenu = true;
        hud.showMessage ("Game Complete", "");
        playEventSound (SOUND_GAME_COMPLETE);
    }
    
    public final boolean isInMenu()
    {
        return inMenu;
    }
    
    private void startGame()
    {
        gameEnded = false;
        level = 0;
        // Continue is inserted only once per game, which keeps continueAdded at 0 or 1.
        if (continueAdded == 0)
        {
            menu.insert (0, "Continue", null);
            continueAdded = 1;
        }
        
        resumeRequested = false;
        inMenu = false;
        clearInputIfReleased (false);
        // The player is reset before the rest because girls and the key place themselves relative
        // to the player's position.
        player.reset();
        for (byte i = 0;i < sprites.length;++i)
        {
            Sprite s = sprites[i];
            if (s != null && s != player)
                s.reset();
        }
    }

    public final SpriteStack findOverlapping (final Sprite sprite)
    {
        // The same stack object is cleared and returned on every call, so a caller must finish
        // with the result before calling again.
        overlapping.clear();
        for (byte i = 0, c = (byte)sprites.length;i < c;++i)
        {
            final Sprite s = sprites[i];
            // Non-collidable sprites and the sprite itself are never reported.
            if (s != null && s != sprite && s.collidable && s.collidesWith (sprite))
                overlapping.push (s);
        }
        return overlapping;
    }

    public final void run()
    {
        try
        {
            while (running)
            {
                boolean redraw = false;
                final long currTime = System.currentTimeMillis();
                
                // A tick runs on the first pass and then whenever 100 ms have passed since the
                // last one.
                if (lastUpdateTime == 0 || currTime - lastUpdateTime >= 100)
                {
                    lastUpdateTime = currTime;
                    // Copied outside the lock, so key events can keep changing input while update
                    // reads the snapshot.
                    inputSnapshot.copyFrom (input);
                    
                    synchronized (this)
                    {
                        // Recheck in case the game was shut down before the lock was obtained
                        if (running)
                            redraw = update (inputSnapshot);
                    }
                    
                    if (redraw)
                       repaint();
                }
                
                // Sleeps for the rest of the 100 ms period; an update taking 30 ms leaves a 70 ms
                // wait. Waiting on this releases the lock so paint can run.
                final long wait = 100 - (System.currentTimeMillis() - lastUpdateTime);
                if (running && wait > 0)
                {
                    synchronized (this)
                    {
                        try
                        {
                            this.wait (wait);
                        }
                        catch (InterruptedException e) { }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean placeSprite (Sprite sprite, int forX, int forY, int minDistance, int maxDistance, int tries)
    {
        short attempts = 0;
        boolean placed = false;
        // Each area is a cell rectangle of x, y, width and height, as the random pick below reads
        // it.
        final Vector openAreas = maze.findOpenAreas(forX, forY, minDistance, maxDistance, level);
        if (openAreas.isEmpty())
        {
            System.err.println ("Invalid area to place sprite " + sprite);
            return false;
        }

        final short hW = sprite.getWidth(), hH = sprite.getHeight();

        while (placed == false)
        {
            // tries caps the number of random positions tested; after that the areas are logged
            // and false is returned.
            if (++attempts > tries)
            {
                System.err.println ("Unable to place sprite " + sprite);
                
                for (int i = 0;i < openAreas.size();i ++)
                {
                    short[] m = (short[])openAreas.elementAt (i);
                    System.out.println ("rect" + i + ": " + m[0] + " " + m[1] + " " + m[2] + " " + m[3]);
                }
                
                // Abandon attempt and return
                return false;
            }

            // Pick a random cell inside a random area
            final short[] area = (short[])openAreas.elementAt (Math.abs (random.nextInt()) % openAreas.size());
            final int locationX = area[0] + Math.abs (random.nextInt()) % area[2];
            final int locationY = area[1] + Math.abs (random.nextInt()) % area[3];

            // Cell coordinates become pixels, and the sprite is centred in its cell by half the
            // spare space on each axis.
            sprite.setPosition ((locationX * Maze.CELL + (Maze.CELL - hW) / 2), locationY * Maze.CELL + (Maze.CELL - hH) / 2);
            // Accept only when nothing overlaps and the maze does not block the spot
            placed = findOverlapping(sprite).isEmpty() && !maze.isBlocked (sprite, false, true, level);
        }

        return true;
    }
    
    public static final byte SOUND_KEY = 2;
    public static final byte SOUND_POINTS = 6;
    public static final byte SOUND_GAME_COMPLETE = 4;
    
    public void playEventSound (int id)
    {
        if (MazeHunt.soundOn)
        {
            try
            {
                // The music is stopped so the key sound plays alone; update restarts the music
                // once the key sound is no longer playing.
                if (id == SOUND_KEY && keySound != null)
                {
                    if (musicPlayer != null)
                        musicPlayer.stop();
                    keySound.setLoopCount(1);
                    keySound.start();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static boolean isMidiSupported()
    {
        try
        {
            // Player is an interface, so newInstance throws InstantiationException when the class
            // is present and ClassNotFoundException when it is not.
            Class.forName("javax.microedition.media.Player").newInstance();
            return true;
        } catch (InstantiationException e1)
        {
            return true; // The class exists but cannot be instantiated directly
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    private Player loadSound (String resource)
    {
        Player player = null;
    
        try
        {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            // Prefetching acquires the player's resources up front; on any failure null is
            // returned and callers skip that sound.
            p.prefetch();
            p.setLoopCount(1);
            player = p;
        }
        catch (Exception e)
        {
            System.err.println ("Error loading sound " + resource);
            e.printStackTrace();
        }
        
        return player;
    }

}
