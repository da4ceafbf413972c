/*
 * A sprite that wanders near the player and is worth 200 points. Touching her as the player scores
 * the points, and a bullet hit or staying far from the player also takes her out of play. While
 * out of play, her respawn sequencer's update drives her instead. The frames and the player
 * reference are loaded on the first construction and shared, so the player must exist before any
 * girl is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Girl extends Sprite
{
    private static Hunter player = null;
    private static Image[] girlFrames = null;
    public short points = 200;
    private Sequencer respawnSequencer = new Sequencer (this, null, 20, false);
    private boolean wandering = true;
    private Animation animation;
    private short leaveCountdown = -1;

    public Girl()
    {
        super (true);

        if (girlFrames == null)
        {
            girlFrames = Animation.loadFrames("/images/girlwave", 3);
            player = game.getPlayer();
        }

        this.animation = new Animation (girlFrames);
        width = this.animation.getWidth();
        height = this.animation.getHeight();
    }

    public void onStart() {
        respawn();
    }

    public void reset() {
        respawn();
    }

    /**
     * Start, reset and respawn all return the girl to wandering and place her again.
     */
    public void respawn() {
        wandering = true;
        leaveCountdown = -1;
        visible = true;
        collidable = true;
        animation.frameIndex = 0;

        // Place near the player; give up if no spot is found
        if (!game.placeSprite (this, player.getX(), player.getY(), 4, -1, 100))
        {
            // When no spot is found, she stops wandering and hands over to the respawn sequencer.
            wandering = false;
            respawnSequencer.finish();
        }
    }

    public boolean update (final InputState input)
    {
        if (!wandering)
            return respawnSequencer.update (input);
        else
        {
            // Leave after staying far from the player for a while
            if (Math.abs(posX - player.getX()) + Math.abs(posY - player.getY()) > 500)
            {
                // The first far tick sets the countdown to 100; after 100 more far ticks it
                // reaches 0, and the next far tick retires her, about ten seconds at 100 ms per
                // tick. Any near tick resets it to -1.
                if (leaveCountdown >= 0)
                {
                    if (leaveCountdown == 0)
                    {
                        wandering = false;
                        respawnSequencer.finish();
                        return true;
                    }
                    else
                        leaveCountdown--;
                }
                else
                    leaveCountdown = 100;
            }
            else
                leaveCountdown = -1;

            this.animation.nextFrame();
            return true;
        }
    }

    public void render (final Graphics g, final int x, final int y)
    {
        if (wandering)
            this.animation.draw (g, x, y);
    }

    public final boolean collideWith (final Hunter hunter)
    {
        if (visible)
        {
            // Other hunters get true; the player gets false after scoring and handing her over to
            // the sequencer.
            if (!hunter.isPlayer())
            {
                return true;
            }
            else // The player!
            {
                game.getHud().addScore (points);
                game.playEventSound (GameCanvas.SOUND_POINTS);
                wandering = false;
                respawnSequencer.begin();
            }
        }

        return false;
    }

    public final boolean onInteract (final Bullet bullet) {
        wandering = false;
        respawnSequencer.begin();
        return true;
    }
}
