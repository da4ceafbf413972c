package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hideout extends Sprite {

    private boolean occupied = false;
    private byte cellIndex = 0; // index into cellOffsets
    public Hideout partner;
    private boolean isRoot = true;
    /**
     * Cells are in 50-pixel units, e.g. {16, 11} places at (800, 550). cellIndex comes from the
     * level, so only levels 0 to 8 have a cell.
     */
    private static final byte[][] cellOffsets = {{16, 11}, {22, 10}, {44, 18}, {53, 21}, {63, 30}, {43, 35}, {30, 42}, {39, 50}, {39, 58}};

    public Hideout(Hideout partner) {
        super(true);
        this.width = 50;
        this.height = 50;
        if (partner != null) {
            this.partner = partner;
            this.isRoot = false;
        }
        this.reset();
    }

    public final boolean collideWith(Hunter h) {
        if (!this.occupied) {
            // Only a hunter carrying GameCanvas.key enters. Without it, returning true blocks the
            // hunter like a wall.
            if (h.isCarrying(GameCanvas.key)) {
                this.occupied = true;
                game.playEventSound(5);
                this.collidable = false;
                game.nextLevel();
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean onInteract(Bullet b) {
        // Absorbs bullets while unoccupied; once occupied, bullets pass.
        return !this.occupied;
    }

    // draws the first 50x50 tile of the maze image, or the second one when occupied
    public final void render(Graphics g, int x, int y) {
        int old_clip_x = g.getClipX();
        int old_clip_y = g.getClipY();
        int old_clip_width = g.getClipWidth();
        int old_clip_height = g.getClipHeight();
        g.clipRect(x, y, 50, 50);
        if (this.occupied) {
            // The -50 shift with the 50x50 clip shows the image's second tile.
            g.drawImage(game.getMaze().images[0], x - 50, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(game.getMaze().images[0], x, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
    }

    // moves to the current level's cell; a visible hideout still at the previous
    // level's cell hands the call over to its partner instead
    public final void advance(Hideout last) {
        // A visible hideout at the previous level's cell stays put and passes the call to its
        // partner. The partner is placed unconditionally because last is then non-null.
        if (last == null && this.visible && this.cellIndex == game.getLevel() - 1 && this.partner != null) {
            this.partner.advance(this);
            return;
        }
        this.cellIndex = game.getLevel();
        this.placeAt();
    }

    private void placeAt() {
        this.occupied = false;
        this.visible = true;
        this.collidable = true;
        this.posX = (short) (Maze.CELL * cellOffsets[this.cellIndex][0]);
        this.posY = (short) (Maze.CELL * cellOffsets[this.cellIndex][1]);
    }

    public final void reset() {
        // The root starts at cell 0. Others stay hidden and inactive until advanced.
        if (this.isRoot) {
            this.cellIndex = 0;
            this.placeAt();
        } else {
            this.visible = false;
            this.collidable = false;
        }
    }

}
