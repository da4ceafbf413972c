/*
 * The key sprite: the player picks it up on contact, which hides it and plays the key sound, while
 * other hunters just get true back. Reset takes the key back from the player and places it around
 * the player again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Key extends Sprite
{
    /**
     * Loads the single frame /images/key1.png once, when the class is initialised.
     */
    private static final Animation keyAnimation = new Animation (Animation.loadFrames("/images/key", 1));

    public Key()
    {
        super (true);

        width = keyAnimation.getWidth();
        height = keyAnimation.getHeight();
    }

    public final void onStart()
    {
        reset();
    }

    public final boolean collideWith (final Hunter collided)
    {
        if (visible && collided.isPlayer())
        {
            // The player carries the key until reset removes it.
            collided.carry (this);
            visible = false;
            collidable = false;
            game.getHud().showMessage("You got the key", "Now find the exit");
            game.playEventSound (GameCanvas.SOUND_KEY);
        }
        else if (visible && !collided.isPlayer())
        {
            return true;
        }

        return false;
    }

    public final boolean onInteract (final Bullet bullet)
    {
        return true;
    }

    public final void render (final Graphics g, final int x, final int y)
    {
        keyAnimation.draw (g, x, y);
    }

    public final void reset()
    {
        visible = true;
        collidable = true;
        int minDistance = 5;
        short maxDistance = 100;

        Hunter player = game.getPlayer();
        player.drop (this);

        // Retry placement around the player, moving further away after each failure.
        while (placementFailed (player, (short)minDistance, maxDistance))
        {
            // After the first failure the minimum distance drops to 0 and the maximum grows by 50
            // per try, giving 100, 150, 200 and so on, until placement succeeds.
            if (minDistance > 0)
                minDistance = 0;
            maxDistance += 50;
        }
    }

    private boolean placementFailed (Hunter player, short minDistance, short maxDistance)
    {
        return !game.placeSprite (this, player.getX(), player.getY(), minDistance, maxDistance, 100);
    }
}
