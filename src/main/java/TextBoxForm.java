/**
 * A form with one text field, for entering a name.
 */
public class TextBoxForm extends Form2 {

    private final NumberField field;

    public TextBoxForm(String title, String text, int maxSize, int constraints, Style style) {
        super(title, style);
        field = new NumberField(null, text, maxSize, constraints, style);
        addItem(field);
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text == null ? "" : text);
    }
}
