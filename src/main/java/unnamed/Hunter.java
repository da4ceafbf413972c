/*
 * Drives both the player and the enemy hunters: movement, animation, shooting, dying and
 * respawning. The first instance loads the shared sprite sheet and enemy animation templates. The
 * player owns seven bullets, and all enemies draw from one shared pool of four. Each frame, update
 * either runs the death sequencer or, while alive, turns input into facing, a wall-aware move and
 * a shot; enemies first build that input from their own chase or wander step. The static player
 * reference must be set by constructing the player before any enemy respawns, because placement,
 * chasing and giving up all read its position.
 */
package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hunter extends Sprite {

    // sprite slot IDs for bullets: 21-27 for the player, 28-31 shared by enemies
    private static final byte[] bulletIds = {21, 22, 23, 24, 25, 26, 27};
    private static final byte[] enemyBulletIds = {28, 29, 30, 31};

    /**
     * Indexed by facing and added to posX/posY to get the bullet's start point; facing right (1)
     * starts it at posX+13, posY+13.
     */
    private static final byte[][] fireOffsets = {{-9, 13}, {13, 13}, {9, 0}, {1, 14}};

    /**
     * Also acts as the first-instance flag: while null, the constructor loads the image and builds
     * the enemy templates.
     */
    private static Image sprites = null;

    private static Animation[] enemyIdleAnims = new Animation[4]; // enemy upper part templates

    private static Animation[] enemyFireAnims = new Animation[4]; // enemy firing pose templates
    private static Animation[] enemyMoveAnims = new Animation[4]; // enemy lower part templates

    private static Animation enemyDeathAnim; // enemy death animation template
    /**
     * Set by the constructor when isPlayer is true; isPlayer() compares against it, so only the
     * most recently built player counts as the player.
     */
    private static Hunter player;

    private boolean alive;
    private Sequencer deathSequencer; // plays the death animation and the respawn delay
    /**
     * Items this hunter holds; Hideout checks isCarrying(GameCanvas.key). Duplicates are allowed,
     * and reset clears the whole list.
     */
    private final Vector carried = new Vector();

    // camera scroll position (player only)
    private short viewX = 0;
    private short viewY = 0;

    /**
     * Bullets ready to fire. tryFireBullet takes from the end and Bullet.reset puts them back
     * through returnBullet. For enemies this is the same Vector as enemyBullets, so every enemy
     * draws from and refills one pool.
     */
    private final Vector bullets;
    private static Vector enemyBullets = null;

    /**
     * Frames to wait between shots while fire stays held; reloadTimer counts them down.
     */
    private short reloadTime;
    private short reloadTimer;

    private Animation[] idleAnims; // upper part, drawn above moveAnims

    private Animation[] fireAnims; // shooting pose overlay
    private Animation[] moveAnims; // lower part, advances while walking

    /**
     * Indexes every per-direction array here: the animations, the facing offsets and fireOffsets.
     */
    private byte facing = 1; // 0=left, 1=right, 2=up, 3=down

    // pixel offset for each facing direction
    private short rightOffset = 0;
    private short leftOffset = 0;
    private short upOffset = 0;
    private short downOffset = 0;

    private short fireTimer = 0; // frames remaining to show fire pose
    /**
     * speed rises by one on each enemy kill in die; reset restores it to baseSpeed.
     */
    private short baseSpeed;
    private short speed;
    // placement parameters passed to game.placeSprite
    private short placeMinDistance;
    private short placeMaxDistance;
    private short placeTries;
    private short giveUpTime; // frames with distance > giveUpDistance before AI gives up
    private short giveUpDistance;
    /**
     * -1 means not counting; any value 0 or above is the number of frames left before the enemy
     * gives up.
     */
    private short giveUpCounter = -1;
    /**
     * Enemy step per move. After chooseDirection or moveToward exactly one of them is nonzero, as
     * long as speed is positive.
     */
    private short stepX;
    private short stepY;
    /**
     * Counts down to -1; a negative value makes the next update call chaseOrWander, which sets it
     * again to 0..19.
     */
    private short wanderTimer = 0; // frames until the AI picks a new direction
    /**
     * Score for killing this enemy; it starts at 200 and grows by 10 per kill, so successive kills
     * of the same enemy give 200, 210, 220.
     */
    private short killScore = 200;
    /**
     * Reused on every getBounds call, so callers see its contents change on the next call.
     */
    private final short[][] bounds = new short[2][4];
    private final InputState aiInput = new InputState();

    // isPlayer: true = player hunter, false = enemy
    public Hunter(boolean isPlayer) {
        super(true);

        // Only the first Hunter built runs this block; every later enemy reuses these templates.
        if (sprites == null) {
            sprites = MazeHunt.loadImage("/images/dudes.png");

            enemyDeathAnim = new Animation(sprites,
                    new short[]{0, 15, 32, 50, 69},            // x
                    18,                                         // y
                    new byte[]{15, 17, 18, 19, 19},  // w
                    new byte[]{26, 25, 22, 12, 11},    // h
                    null, new short[]{0, 1, 4, 14, 15});

            enemyIdleAnims[0] = new Animation(sprites, new short[]{96}, 44, new byte[]{6}, new byte[]{12}, null, null); // left
            enemyIdleAnims[1] = new Animation(sprites, new short[]{96}, 60, new byte[]{6}, new byte[]{12}, null, null); // right
            enemyIdleAnims[2] = new Animation(sprites, new short[]{59}, 76, new byte[]{11}, new byte[]{14}, null, null); // up
            enemyIdleAnims[3] = new Animation(sprites, new short[]{71}, 0, new byte[]{11}, new byte[]{14}, null, null); // down

            enemyFireAnims[0] = new Animation(sprites, new short[]{90}, 44, new byte[]{6}, new byte[]{12}, null, null); // left
            enemyFireAnims[1] = new Animation(sprites, new short[]{90}, 60, new byte[]{6}, new byte[]{12}, null, null); // right
            enemyFireAnims[2] = new Animation(sprites, new short[]{48}, 76, new byte[]{11}, new byte[]{14}, null, null); // up
            enemyFireAnims[3] = new Animation(sprites, new short[]{60}, 0, new byte[]{11}, new byte[]{14}, null, null); // down

            enemyMoveAnims[0] = new Animation(sprites, new short[]{0, 19, 32, 46, 63, 75}, 44, new byte[]{19, 13, 14, 17, 12, 15}, new byte[]{15, 16, 16, 15, 15, 15}, new short[]{-2, 0, 0, 0, 0, 0}, null);
            enemyMoveAnims[1] = new Animation(sprites, new short[]{0, 19, 32, 46, 63, 75}, 60, new byte[]{19, 13, 14, 17, 12, 15}, new byte[]{15, 16, 16, 15, 15, 15}, new short[]{-4, 0, -1, -4, 1, -2}, null);
            enemyMoveAnims[2] = new Animation(sprites, new short[]{0, 8, 15, 24, 32, 40}, 76, new byte[]{8, 7, 9, 8, 8, 8}, new byte[]{15, 12, 14, 16, 12, 15}, null, null);
            enemyMoveAnims[3] = new Animation(sprites, new short[]{0, 10, 20, 30, 40, 50}, 0, new byte[]{10, 10, 10, 10, 10, 10}, new byte[]{18, 13, 15, 18, 14, 15}, null, null);
        }

        Animation deathAnim;

        if (isPlayer) {
            player = this;
            // Each bullet is also registered with the game under its own slot id, so the game can
            // update and draw it.
            this.bullets = new Vector(bulletIds.length);
            for (byte i = 0; i < bulletIds.length; i++) {
                Bullet b = new Bullet();
                this.bullets.addElement(b);
                game.addSprite(bulletIds[i], b);
            }

            deathAnim = new Animation(sprites,
                    new short[]{0, 16, 35, 53, 70},             // x
                    110,                                         // y
                    new byte[]{16, 24, 18, 17, 19},   // w
                    new byte[]{26, 22, 22, 13, 10},     // h
                    null, new short[]{0, 4, 4, 14, 16});

            this.idleAnims = new Animation[4];
            this.idleAnims[0] = new Animation(sprites, new short[]{95}, 136, new byte[]{6}, new byte[]{12}, null, null); // left
            this.idleAnims[1] = new Animation(sprites, new short[]{95}, 152, new byte[]{6}, new byte[]{12}, null, null); // right
            this.idleAnims[2] = new Animation(sprites, new short[]{53}, 168, new byte[]{11}, new byte[]{15}, null, null); // up
            this.idleAnims[3] = new Animation(sprites, new short[]{65}, 92, new byte[]{11}, new byte[]{14}, null, null); // down

            this.moveAnims = new Animation[4];
            this.moveAnims[0] = new Animation(sprites, new short[]{0, 18, 31, 45, 62, 74}, 136, new byte[]{18, 13, 14, 17, 12, 15}, new byte[]{15, 16, 16, 15, 15, 15}, new short[]{-1, 0, 0, 0, 0, 0}, null);
            this.moveAnims[1] = new Animation(sprites, new short[]{0, 18, 31, 45, 62, 74}, 152, new byte[]{18, 13, 14, 17, 12, 15}, new byte[]{15, 16, 16, 15, 15, 15}, new short[]{-4, 0, -1, -4, 1, -2}, null);
            this.moveAnims[2] = new Animation(sprites, new short[]{0, 7, 14, 21, 28, 35}, 168, new byte[]{7, 7, 7, 7, 7, 7}, new byte[]{14, 11, 13, 14, 11, 14}, null, null);
            this.moveAnims[3] = new Animation(sprites, new short[]{0, 9, 18, 27, 36, 45}, 92, new byte[]{9, 9, 9, 9, 9, 9}, new byte[]{18, 13, 17, 15, 13, 15}, null, null);

            this.fireAnims = new Animation[4];
            this.fireAnims[0] = new Animation(sprites, new short[]{89}, 136, new byte[]{6}, new byte[]{12}, null, null); // left
            this.fireAnims[1] = new Animation(sprites, new short[]{89}, 152, new byte[]{6}, new byte[]{12}, null, null); // right
            this.fireAnims[2] = new Animation(sprites, new short[]{42}, 168, new byte[]{11}, new byte[]{15}, null, null); // up
            this.fireAnims[3] = new Animation(sprites, new short[]{54}, 92, new byte[]{11}, new byte[]{14}, null, null); // down

            this.leftOffset = -7;
            this.rightOffset = 0;
            this.upOffset = 2;
            this.downOffset = 1;

            this.baseSpeed = 5;
            this.speed = 5;

            // Uses the width and height fields as they stand at construction time to centre the
            // box on the screen.
            this.viewX = (short) ((game.getWidth() - this.width) / 2);
            this.viewY = (short) ((game.getHeight() - this.height) / 2);

            // Passed to game.placeSprite in respawn, together with the player's current position.
            this.placeMinDistance = 2;
            this.placeMaxDistance = 8;
            this.placeTries = 1000;

            this.reloadTime = 5;
        } else {
            // Only the first enemy creates the pool; later enemies reuse it.
            if (enemyBullets == null) {
                enemyBullets = new Vector(enemyBulletIds.length);
                for (byte j = 0; j < enemyBulletIds.length; j++) {
                    Bullet b = new Bullet();
                    enemyBullets.addElement(b);
                    game.addSprite(enemyBulletIds[j], b);
                }
            }
            this.bullets = enemyBullets;

            // Enemies take their animations from copy and copyAll of the shared templates, while
            // the player builds its own set above.
            deathAnim = enemyDeathAnim.copy();
            this.idleAnims = Animation.copyAll(enemyIdleAnims);
            this.fireAnims = Animation.copyAll(enemyFireAnims);
            this.moveAnims = Animation.copyAll(enemyMoveAnims);

            this.leftOffset = -7;
            this.rightOffset = 0;
            this.upOffset = 1;
            this.downOffset = 0;
            this.baseSpeed = 2;
            this.speed = 2;
            this.giveUpTime = 50;
            this.giveUpDistance = 400;
            this.placeMinDistance = 4;
            this.placeMaxDistance = 14;
            this.placeTries = 100;

            this.reloadTime = 15;
        }

        // deathSequencer plays the death animation and waits before the respawn
        this.deathSequencer = new Sequencer(this, deathAnim, 20, !this.isPlayer());
    }

    public final void onStart() {
        // placeAnywhere affects only the player; an enemy is placed only inside respawn, relative
        // to the player.
        this.placeAnywhere();
        this.respawn();
    }

    public final void respawn() {
        // The !alive test means the game-over check runs only after a death; reset sets alive
        // first, so it never ends the game.
        if (this.isPlayer() && !this.alive && game.getHud() != null)
            if (game.getHud().lives == 0) {
                game.gameOver();
                return;
            }

        this.alive = true;
        this.visible = true;
        this.collidable = true;
        this.giveUpCounter = -1;
        this.moveAnims[this.facing].frameIndex = 0;
        this.fireTimer = 0;
        this.reloadTimer = 0;

        // When placement fails, the player falls back to a free spot anywhere. An enemy instead
        // stays dead and restarts the rest countdown, so the sequencer retries its respawn 20
        // frames later.
        if (!game.placeSprite(this, player.getX(), player.getY(), this.placeMinDistance, this.placeMaxDistance, this.placeTries)) {
            if (this.isPlayer()) {
                this.placeAnywhere();
            } else {
                this.alive = false;
                this.deathSequencer.finish();
            }
        }

        if (!this.isPlayer())
            this.chooseDirection();

        if (this.isPlayer() && game.getHud() != null)
            game.getHud().resetTimer();
    }

    /**
     * Drops what it carries, such as the key, and undoes the per-kill speed and score growth.
     */
    public final void reset() {
        this.carried.removeAllElements();
        this.placeAnywhere();
        this.alive = true;
        // alive is set to true before respawn so the lives check in respawn is skipped.
        this.respawn();
        this.killScore = 200;
        this.speed = this.baseSpeed;
    }

    private void placeAnywhere() {
        // Passes -1 for both distances and 1000 tries with origin 0,0; for enemies this method
        // does nothing.
        if (this.isPlayer())
            game.placeSprite(this, 0, 0, -1, -1, 1000);
    }

    /**
     * Only the first call while alive has effect. counts=false (friendly fire) kills without losing
     * a life or scoring.
     */
    public final void die(boolean counts) {
        // deathSequencer.begin makes the hunter non-collidable at once, and update then hands
        // every frame to the sequencer until it respawns.
        if (this.alive) {
            this.alive = false;
            this.deathSequencer.begin();

            if (counts) {
                if (this.isPlayer()) {
                    game.getHud().loseLife();
                    game.playEventSound(3);
                } else {
                    game.getHud().addScore(this.killScore);
                    game.playEventSound(7);
                    // Each kill makes that enemy one step faster and worth 10 more points next
                    // time.
                    this.speed++;
                    this.killScore += 10;
                }
            }
        }
    }

    // screen scroll logic
    public final int getScreenX() {
        // Clamps the camera to the maze. With viewX 82, a maze 800 wide and a screen 176 wide,
        // posX 50 gives 50, because the camera stops at 0. posX 720 gives 720-624=96, because the
        // camera stops at 624. In between the player stays at 82.
        if (this.isPlayer()) {
            if ((this.posX - this.viewX) < 0)
                return this.posX;
            if ((this.posX - this.viewX) > game.getMaze().getWidth() - game.getWidth())
                return this.posX - (game.getMaze().getWidth() - game.getWidth());
            return this.viewX;
        }
        return super.getScreenX();
    }

    public final int getScreenY() {
        if (isPlayer()) {
            if ((this.posY - this.viewY) < 0)
                return this.posY;
            if ((this.posY - this.viewY) > game.getMaze().getHeight() - game.getHeight())
                return this.posY - (game.getMaze().getHeight() - game.getHeight());
            return this.viewY;
        }
        return super.getScreenY();
    }

    public final boolean update(InputState input) {
        if (!this.alive)
            return this.deathSequencer.update(input);

        boolean repaint = false;
        boolean fired = false;

        if (!this.isPlayer()) {
            // Uses the Manhattan distance to the player; giveUpTime is 0 for the player, so this
            // holds only for enemies.
            boolean gave_up = this.giveUpTime > 0 &&
                    Math.abs(this.posX - player.getX()) + Math.abs(this.posY - player.getY())
                            > this.giveUpDistance;
            // With giveUpTime 50, the first far frame sets the counter to 50, the next 50 frames
            // count it down to 0, and the 52nd consecutive far frame hides the enemy. Coming
            // within range resets the counter to -1.
            if (gave_up) {
                if (this.giveUpCounter >= 0) {
                    if (this.giveUpCounter == 0) {
                        this.alive = false;
                        this.deathSequencer.finish();
                        return true;
                    }
                    this.giveUpCounter--;
                } else {
                    this.giveUpCounter = this.giveUpTime;
                }
            } else {
                this.giveUpCounter = -1;
            }
        }

        if (!this.isPlayer()) {
            if (this.wanderTimer < 0) {
                fired = this.chaseOrWander();
            } else {
                this.wanderTimer--;
            }
            // For enemies the caller's input is replaced by one built from stepX/stepY, so only
            // the step decides where they go.
            input = this.buildInput();
        }

        // Walking on in the current facing advances the walk frame. pushClear then moves the
        // hunter off a wall if the new frame's box overlaps one.
        if ((this.facing == 0 && input.left) ||
                (this.facing == 1 && input.right) ||
                (this.facing == 3 && input.down) ||
                (this.facing == 2 && input.up)) {
            short[] old_rect = this.getBoundingBox(false);
            this.moveAnims[this.facing].nextFrame();
            this.pushClear(this, old_rect);
            repaint = true;
        } else {
            // Left wins over right, right over up, and up over down; with no direction pressed the
            // facing is kept. A turn, or stopping mid-stride, puts the walk animation back at
            // frame 0.
            byte new_facing = input.left ? (byte) 0 : (input.right ? (byte) 1 : (input.up ? (byte) 2 : (input.down ? (byte) 3 : this.facing)));
            if (new_facing != this.facing || this.moveAnims[new_facing].frameIndex != 0) {
                short[] old_rect = this.getBoundingBox(false);
                this.facing = new_facing;
                this.moveAnims[this.facing].frameIndex = 0;
                this.pushClear(this, old_rect);
                repaint = true;
            }
        }

        if (input.anyPressed()) {
            repaint = this.tryMove(this.speed, input.left, input.right, input.up, input.down, true, true) || repaint;
        }

        if (this.fireTimer > 0) {
            this.fireTimer--;
            // Repaints on the frame the pose ends, so the idle upper part replaces the firing one.
            repaint = this.fireTimer == 0 || repaint;
        }

        // With reloadTime 5 and fire held, the player shoots, decrements over the next five frames
        // and shoots again on the seventh. If the pool is empty, the timer stays 0 and a shot is
        // tried every frame.
        if (input.fire || fired) { // also fires on AI detection
            if (this.reloadTimer == 0) {
                if (this.tryFireBullet()) {
                    this.reloadTimer = this.reloadTime;
                    repaint = true;
                }
            } else {
                this.reloadTimer--;
            }
        } else if (!this.isPlayer() && this.reloadTimer > 0) {
            this.reloadTimer--;
        } else {
            this.reloadTimer = 0;
        }

        return repaint;
    }

    public final void render(Graphics g, int x, int y) {
        if (!this.alive) {
            this.deathSequencer.draw(g, x, y);
            return;
        }

        if (this.fireTimer > 0)
            this.fireAnims[this.facing].draw(g, x, y);
        else
            this.idleAnims[this.facing].draw(g, x, y);

        // The walk part is drawn below the upper part, shifted sideways by the facing offset.
        this.moveAnims[this.facing].draw(g, x + this.getFacingOffset(), y + this.getIdleHeight());
    }

    public final boolean isPlayer() {
        return this == player;
    }

    public final short getWidth() {
        return this.getIdleWidth();
    }

    public final short getHeight() {
        // The two animations are stacked, so the height is their sum while the width comes from
        // the upper part only.
        return (short) (this.getIdleHeight() + this.getMoveHeight());
    }

    // getIdleHeight() is the y-offset where moveAnims starts
    private short getIdleHeight() {
        return this.idleAnims[this.facing].getHeight();
    }

    private short getIdleWidth() {
        return this.idleAnims[this.facing].getWidth();
    }

    private short getMoveX() {
        // Passes posX plus the facing offset to the walk animation's offsetX.
        return this.moveAnims[this.facing].offsetX(this.posX + this.getFacingOffset());
    }

    private short getMoveHeight() {
        return this.moveAnims[this.facing].getHeight();
    }

    private short getMoveWidth() {
        return this.moveAnims[this.facing].getWidth();
    }

    private short getFacingOffset() {
        switch (this.facing) {
            case 0:
                return this.leftOffset;
            case 1:
                return this.rightOffset;
            case 2:
                return this.upOffset;
            case 3:
                return this.downOffset;
        }

        // Facings are only 0 to 3, so this fallback is not reached.
        return 0;
    }

    public final void carry(Sprite s) {
        this.carried.addElement(s);
    }

    public final void drop(Sprite s) {
        // Vector.removeElement removes only the first occurrence, so an item carried twice needs
        // two drops.
        this.carried.removeElement(s);
    }

    public final boolean isCarrying(Sprite s) {
        return this.carried.contains(s);
    }

    public final void returnBullet(Bullet b) {
        // The contains check keeps a bullet from being listed twice in the pool.
        if (!this.bullets.contains(b))
            this.bullets.addElement(b);
    }

    /**
     * Row 0 is the upper part at the sprite position. Row 1 is the walk part, starting below the
     * upper part's height and offset sideways.
     */
    public final short[][] getBounds() {
        this.bounds[0][0] = this.posX;
        this.bounds[0][1] = this.posY;
        this.bounds[0][2] = this.getIdleWidth();
        this.bounds[0][3] = this.getIdleHeight();
        this.bounds[1][0] = this.getMoveX();
        this.bounds[1][1] = (short) (this.posY + this.getIdleHeight());
        this.bounds[1][2] = this.getMoveWidth();
        this.bounds[1][3] = this.getMoveHeight();
        return this.bounds;
    }

    /**
     * Called on the hunter that was run into, with other as the hunter moving. Player and enemy
     * touching kills the player, whichever of them moves. Two living enemies block each other, and
     * a dead hunter blocks nobody.
     */
    public final boolean collideWith(Hunter other) {
        if (this.alive) {
            if (this.isPlayer() && !other.isPlayer())
                this.die(true);
            else if (!this.isPlayer() && other.isPlayer())
                other.die(true);
            else if (!this.isPlayer() && !other.isPlayer())
                return true;
        }
        return false;
    }

    public final boolean onInteract(Bullet b) {
        // A kill counts only when shooter and target are on different sides. An enemy shot by
        // another enemy dies without scoring, and the result is always true, so the bullet
        // retires.
        boolean counts = (this.isPlayer() && !b.owner.isPlayer()) ||
                (!this.isPlayer() && b.owner.isPlayer());
        this.die(counts);
        return true;
    }

    private boolean tryFireBullet() {
        if (!this.bullets.isEmpty()) {
            // Takes the last bullet, so the one returned most recently is fired next; an empty
            // pool fires nothing.
            Bullet b = (Bullet) this.bullets.elementAt(this.bullets.size() - 1);
            this.bullets.removeElementAt(this.bullets.size() - 1);
            b.fire(this, this.posX + fireOffsets[this.facing][0],
                    this.posY + fireOffsets[this.facing][1], this.facing);
            // The firing pose shows for 2 frames; update counts this down.
            this.fireTimer = 2;
            if (this.isPlayer())
                game.playEventSound(1);
            return true;
        }
        return false;
    }

    // nudges a sprite clear after its bounding box has changed
    public static void pushClear(Sprite s, short[] old_rect) {
        GameCanvas g = MazeHunt.gameScreen;

        // Acts only when the new box overlaps a wall of the maze. Each try shifts by how far the
        // box grew on one side. A failed try is reverted before the next. If none fits, the
        // sprite stays where it is.
        if (!g.findOverlapping(s).containsMaze())
            return;

        // old_rect was taken with getBoundingBox(false) before the change. The differences between
        // matching entries give each trial shift: if entry 3 grew from 26 to 29, the first try
        // moves up by 3.
        short[] new_rect = s.getBoundingBox(true);

        if (new_rect[3] > old_rect[3]) { // try pushing up
            s.setPosition(s.getX(), s.getY() - (new_rect[3] - old_rect[3]));
            if (!g.findOverlapping(s).containsMaze())
                return;
            // Undoes the trial shift before the next one, so each try starts from the same spot.
            s.revertPosition();
        }

        if (new_rect[0] < old_rect[0]) { // try pushing right
            s.setPosition(s.getX() + (old_rect[0] - new_rect[0]), s.getY());
            if (!g.findOverlapping(s).containsMaze())
                return;
            s.revertPosition();
        }

        if (new_rect[2] > old_rect[2]) { // try pushing left
            s.setPosition(s.getX() - (new_rect[2] - old_rect[2]), s.getY());
            if (!g.findOverlapping(s).containsMaze())
                return;
            s.revertPosition();
        }

        // The combined shifts are tried only after each single shift has failed on its own.
        if (new_rect[0] < old_rect[0] && new_rect[3] > old_rect[3]) { // right + up
            s.setPosition(s.getX() + (old_rect[0] - new_rect[0]),
                    s.getY() - (new_rect[3] - old_rect[3]));
            if (!g.findOverlapping(s).containsMaze())
                return;
            s.revertPosition();
        }

        if (new_rect[2] > old_rect[2] && new_rect[3] > old_rect[3]) { // left + up
            s.setPosition(s.getX() - (new_rect[2] - old_rect[2]),
                    s.getY() - (new_rect[3] - old_rect[3]));
            if (!g.findOverlapping(s).containsMaze())
                return;
            s.revertPosition();
        }
    }

    private void chooseDirection() {
        // Picks an axis on the sign of nextInt(). Because Java's % keeps the sign, the step lies
        // in -speed..speed: with speed 2 it is one of -2..2.
        if (GameCanvas.random.nextInt() > 0) {
            this.stepX = (short) (GameCanvas.random.nextInt() % (this.speed + 1));
            this.stepY = 0;
        } else {
            this.stepY = (short) (GameCanvas.random.nextInt() % (this.speed + 1));
            this.stepX = 0;
        }
        // A zero step is replaced by full speed on a random axis and sign, so the enemy always
        // moves.
        if (this.stepX == 0 && this.stepY == 0) {
            if (GameCanvas.random.nextInt() % 2 == 0) {
                this.stepX = GameCanvas.random.nextInt() % 2 == 0 ? this.speed : (short) -this.speed;
            } else {
                this.stepY = GameCanvas.random.nextInt() % 2 == 0 ? this.speed : (short) -this.speed;
            }
        }
    }

    private InputState buildInput() {
        this.aiInput.down = false;
        this.aiInput.up = false;
        this.aiInput.right = false;
        this.aiInput.left = false;
        // Sets only one flag, preferring the vertical step.
        if (this.stepY > 0)
            this.aiInput.down = true;
        else if (this.stepY < 0)
            this.aiInput.up = true;
        else if (this.stepX > 0)
            this.aiInput.right = true;
        else if (this.stepX < 0)
            this.aiInput.left = true;
        return this.aiInput;
    }

    private boolean tryMove(int move_speed, boolean left, boolean right, boolean up, boolean down,
                            boolean try_diagonal,
                            boolean try_reduced) {
        short dx = 0;
        short dy = 0;

        // Opposite keys cancel on each axis; enemies instead re-read stepX/stepY on every pass of
        // the loop below.
        if (this.isPlayer()) {
            if (left && !right)
                dx = (short) (-move_speed);
            else if (right && !left)
                dx = (short) move_speed;
            if (up && !down)
                dy = (short) (-move_speed);
            else if (down && !up)
                dy = (short) move_speed;
        }

        // Allows up to 15 attempts, so an enemy can try new directions after hitting walls or
        // other sprites within a single frame.
        for (byte n_collisions = 0; n_collisions < 15; n_collisions++) {
            if (!this.isPlayer()) {
                dx = this.stepX;
                dy = this.stepY;
            }

            this.move(dx, dy);
            SpriteStack hits = game.findOverlapping(this);

            if (hits.containsMaze()) {
                this.revertPosition();
                if (this.isPlayer()) {
                    // A blocked diagonal is retried as its horizontal part, then its vertical
                    // part, with the flags off so these retries do not branch again.
                    if (try_diagonal && (left || right) && (up || down) &&
                            !(left && right) && !(up && down)) {
                        boolean horiz = this.tryMove(move_speed, left, right, false, false, false, false);
                        boolean vert = !horiz && this.tryMove(move_speed, false, false, up, down, false, false);
                        if (horiz || vert)
                            return true;
                    }
                    // Then retries one pixel slower. Moving right at speed 5 toward a wall 3
                    // pixels away fails at 5 and 4 and succeeds at 3.
                    if (try_reduced && move_speed > 1)
                        return this.tryMove(move_speed - 1, left, right, up, down, true, true);
                    return false;
                }
                // enemies: redirect away from walls
                this.chooseDirection();
            } else {
                Sprite os = null;
                boolean hit = false;
                // Stops asking sprites once one has blocked the move or the hunter has died; a
                // collideWith that returns true undoes the step.
                while ((os = hits.pop()) != null && !hit && this.alive) {
                    if (os.collideWith(this)) {
                        this.revertPosition();
                        if (!this.isPlayer() && this.alive)
                            this.chooseDirection();
                        hit = true;
                    }
                }
                // Returns true when the move went through or the hunter died. A blocked player
                // returns false, while a blocked enemy loops again with its new step.
                if (!hit || !this.alive)
                    return true;
                else if (this.isPlayer())
                    return false;
            }
        }

        return true;
    }

    private boolean chaseOrWander() {
        int player_dx = this.posX - player.getX();
        int player_dy = this.posY - player.getY();
        // Picks 0..19 frames before the next decision.
        this.wanderTimer = (short) Math.abs(GameCanvas.random.nextInt() % 20);
        if (this.isNear(player_dx, player_dy)) {
            // Speed 2 gives abs(nextInt()%3) in 0..2, with 0 mapped to full speed, so the chase
            // step is 1 or 2. Returning true makes update fire this frame.
            short chase = (short) Math.abs(GameCanvas.random.nextInt() % (this.speed + 1));
            this.moveToward(player_dx, player_dy, chase == 0 ? this.speed : chase);
            return true;
        } else {
            this.chooseDirection();
            return false;
        }
    }

    /**
     * dx and dy are this position minus the player's, so a positive value means the player lies on
     * the negative side and the step is negative. The larger gap picks the axis; a tie picks
     * vertical.
     */
    private void moveToward(int dx, int dy, short speed) {
        if (isHorizontal(dx, dy)) {
            this.stepX = (short) (dx > 0 ? -speed : speed);
            this.stepY = 0;
        } else {
            this.stepY = (short) (dy > 0 ? -speed : speed);
            this.stepX = 0;
        }
    }

    private static boolean isHorizontal(int dx, int dy) {
        return Math.abs(dx) - Math.abs(dy) > 0;
    }

    private boolean isNear(int dx, int dy) {
        // The enemy chases only while the player is less than 60 away on both axes.
        return Math.abs(dx) < 60 && Math.abs(dy) < 60;
    }
}
