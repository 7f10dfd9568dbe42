package app.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The string table, by id and language.
 *
 * <p>The file, in DataOutputStream form: the number of languages (byte), the number of strings
 * (short), then for each string its id (short) and its text in each language (UTF).</p>
 */
public final class Text {
    /**
     * Stays 1 until load reads the real count. locale must stay below it.
     */
    public static int languages = 1;
    /** The language strings come in. */
    public static int locale = 0;
    private static Hashtable strings = new Hashtable();

    public static void load(String file) {
        try {
            DataInputStream in = new DataInputStream(Application.instance.getClass().getResourceAsStream(file));
            languages = in.readByte();
            for (int count = in.readShort(); count > 0; count--) {
                Integer id = new Integer(in.readShort());
                String[] texts = new String[languages];
                for (int i = 0; i < languages; i++) {
                    texts[i] = in.readUTF();
                }
                // A repeated id replaces the earlier texts.
                strings.put(id, texts);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** An unknown id gives the empty string. */
    public static String get(int id) {
        String[] texts = (String[]) strings.get(new Integer(id));
        // locale must be below languages, or the array index is out of range.
        return texts == null ? "" : texts[locale];
    }

    public static void loadLocale(DataInputStream in) throws IOException {
        // Read as the signed byte saveLocale writes.
        locale = in.readByte();
    }

    public static void saveLocale(DataOutputStream out) throws IOException {
        out.writeByte(locale);
    }
}
