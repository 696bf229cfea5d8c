/**
 * A named text skin that measures and draws text with its own glyphs. No skin is registered in
 * this program, so forName gives null and items draw their text with their font.
 */
public abstract class Skin {

    public static Skin forName(String name) {
        return null;
    }

    public abstract int measureText(String line);

    public abstract int getLineHeight();

    /**
     * The drawable part for the text, or null when the skin has none for it.
     */
    public abstract SkinPart getPart(String text);
}
