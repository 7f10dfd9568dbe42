package app.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads an .is.anim file: the frame sets cut from one image, whose sizes are known at once while
 * the image itself is loaded by load() and dropped by release().
 *
 * <p>The file, in DataOutputStream form: the image's resource name (UTF), the number of frame sets
 * (short), then for each set its name (UTF), its frame count (short) and for each frame x, y,
 * width and height in the image (shorts).</p>
 */
public final class ImageLoader {
    /**
     * FrameSet reads this directly. It stays null until load() and again after release().
     */
    Image image;
    private String imageName;
    private final Hashtable frameSets = new Hashtable();

    /** A missing file leaves the loader without frame sets; only when it is not optional is that reported. */
    public ImageLoader(String file, boolean loadNow, boolean optional) {
        try {
            // getResourceAsStream gives null for a missing file, so the first read throws and
            // lands in the catch.
            DataInputStream in = new DataInputStream(Application.instance.getClass().getResourceAsStream(file));
            imageName = in.readUTF();
            for (int sets = in.readShort(); sets > 0; sets--) {
                String name = in.readUTF();
                // Four shorts per frame: x, y, width, height.
                short[] rects = new short[in.readShort() * 4];
                for (int i = 0; i < rects.length; i++) {
                    rects[i] = in.readShort();
                }
                // A later set with the same name replaces the earlier one.
                frameSets.put(name, new FrameSet(this, rects));
            }
            in.close();
        } catch (Exception e) {
            // Sets read before a failure are kept.
            if (!optional) {
                e.printStackTrace();
            }
        }
        if (loadNow) {
            load();
        }
    }

    /** null when the file has no such set. */
    public final FrameSet frameSet(String name) {
        return (FrameSet) frameSets.get(name);
    }

    public final void load() {
        // imageName stays null when the file could not be read, and image then stays null.
        if (imageName != null) {
            image = loadImage(imageName);
        }
    }

    public final void release() {
        // Frame sets are kept, so a later load() makes them drawable again.
        image = null;
    }

    /** null when the image is missing. */
    public static Image loadImage(String name) {
        try {
            // createImage throws for a missing resource, which becomes null here.
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }
}
