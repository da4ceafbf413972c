/*
 * A growable list of sprites used as a stack; the canvas's overlap search fills it and callers
 * read the result.
 */
package unnamed;

import java.util.Vector;

public final class SpriteStack
{
    private Vector sprites = new Vector (10);
    
    public SpriteStack()
    {
    }
    
    public final void push (final Sprite sprite)
    {
        sprites.addElement (sprite);
    }
    
    public final void clear()
    {
        sprites.removeAllElements();
    }
    
    /**
     * Checked with instanceof, so any Maze subclass also counts.
     */
    public final boolean containsMaze()
    {
        for (int i = 0;i < sprites.size();++i)
            if (sprites.elementAt(i) instanceof Maze)
                return true;
        return false;
    }
    
    /**
     * Takes from the most recently pushed end and returns null when empty.
     */
    public final Sprite pop() {
        Sprite ret = null;
        if (!sprites.isEmpty()) {
            ret = (Sprite)sprites.elementAt(sprites.size() - 1);
            sprites.removeElementAt(sprites.size() - 1);
        }
        return ret;
    }
    
    public final boolean isEmpty() {
        return sprites.isEmpty();
    }
}
