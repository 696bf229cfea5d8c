/**
 * The group picker: a list of groups whose entries are checked and unchecked. The host is told of
 * each group checked (addRecipientGroup) and unchecked (removeRecipientGroup), with the group's
 * name and record ID.
 */
public class Navigation extends ValuedList implements SelectionListener {

    private final SmsHost host;

    public Navigation(SmsHost host, int listType, int menuType, String title, String style) {
        super(listType, menuType, title, style);
        this.host = host;
        setSelectionListener(this);
    }

    public void onItemChanged(Animatable item) {
        super.onItemChanged(item);
        if (item instanceof ItemEvent) {
            ListItem li = (ListItem) ((ItemEvent) item).getItem();
            int key = getItemValue(itemList.indexOf(li));
            if (li.checked) {
                host.addRecipientGroup(li.getText(), key);
            } else {
                host.removeRecipientGroup(li.getText(), key);
            }
        }
    }
}
