/*
 * Models one projectile fired by a Hunter and recycled through that hunter's bullet pool. fire
 * places a 4x1 or 1x4 box at the muzzle and sets a 7-pixel step along the facing. Each later
 * update moves it, except the first update after firing, and then tests overlaps. A maze hit, or a
 * sprite whose onInteract returns true, retires it, and reset hands it back through
 * owner.returnBullet. A retire during that first update is deferred through pendingReset to the
 * next update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bullet extends Sprite {

    /** The hunter that fired this bullet. Read by Hunter. */
    public Hunter owner;

    /**
     * True only from fire until the end of the next update; it skips movement on that update and
     * makes retire defer the reset.
     */
    private boolean inFlight = false;
    private boolean armed = false;
    private boolean pendingReset = false;
    private byte dx = 0;
    private byte dy = 0;

    public Bullet() {
        super(true);
        reset();
    }

    /**
     * Fire this bullet from a hunter position in a facing direction.
     * direction: 0=left, 1=right, 2=up, 3=down.
     */
    public final void fire(Hunter owner, int x, int y, byte direction) {
        this.owner = owner;
        this.inFlight = true;
        this.armed = true;

        if (direction == 0) { // left
            // The box ends just left of x: a muzzle at x=100 gives a box covering 96..99.
            setPositionAndSize(x - 4, y, 4, 1);
            this.dx = -7; this.dy = 0;
        } else if (direction == 1) { // right
            setPositionAndSize(x, y, 4, 1);
            this.dx = 7; this.dy = 0;
        } else if (direction == 2) { // up
            setPositionAndSize(x, y - 4, 1, 4);
            this.dx = 0; this.dy = -7;
        } else if (direction == 3) { // down
            setPositionAndSize(x, y, 1, 4);
            this.dx = 0; this.dy = 7;
        }

        this.visible = true;
        this.collidable = true;
    }

    public final boolean update(InputState s) {
        if (!armed)
            return false;

        if (!this.inFlight && this.pendingReset) {
            this.reset();
            return true;
        }

        if (!this.inFlight)
            this.move((short) dx, (short) dy);

        // The owner is skipped, so a bullet never hits its shooter; every other overlapping sprite
        // still gets onInteract even after one has returned true.
        SpriteStack hit = game.findOverlapping(this);
        if (hit.containsMaze()) {
            this.retire();
        } else {
            Sprite os = null;
            boolean hit_something = false;
            while ((os = hit.pop()) != null) {
                if (os != this.owner)
                    if (os.onInteract(this))
                        hit_something = true;
            }
            if (hit_something)
                this.retire();
        }
        this.inFlight = false;
        return true;
    }

    public final void render(Graphics g, int x, int y) {
        int original_color = g.getColor();
        g.setColor(0xFF0000);
        if (this.dx != 0)
            g.fillRect(x, y, 4, 1);
        else if (this.dy != 0)
            g.fillRect(x, y, 1, 4);
        g.setColor(original_color);
    }

    public final void retire() {
        if (this.inFlight) {
            this.collidable = false;
            this.pendingReset = true;
        } else {
            this.reset();
        }
    }

    public final void reset() {
        this.visible = false;
        this.collidable = false;
        // The armed check means a bullet goes back to the pool at most once per fire; the
        // constructor's call finds it unarmed and only hides it.
        if (this.armed && this.owner != null) {
            this.owner.returnBullet(this);
            this.pendingReset = false;
            this.inFlight = false;
            this.armed = false;
        }
    }

    public final boolean collideWith(Hunter h) {
        // Returns false so a hunter walking into the bullet is never blocked by it.
        if (h != this.owner && h.onInteract(this))
            this.retire();
        return false;
    }
}
