/**
 * PageStore: the recipients chosen for a message. New pages are single accounts (contacts
 * and typed numbers), saved pages are whole groups. allPages gives every account once.
 */
public class PageStore {

    private ObjectList pages = new ObjectList();
    private ObjectList saved = new ObjectList();

    public void addPage(Account a) {
        if (!pages.contains(a)) pages.add(a);
    }

    public void addAllPages(Account[] accounts) {
        for (int i = 0; i < accounts.length; i++) addPage(accounts[i]);
    }

    public void removePage(Account a) {
        pages.remove(a);
    }

    public void addSaved(Page page) {
        if (indexOfSaved(page) == -1) saved.add(page);
    }

    public void removeSaved(Page page) {
        int index = indexOfSaved(page);
        if (index != -1) saved.removeAt(index);
    }

    /** Groups are the same group when their record IDs (version) are equal. */
    private int indexOfSaved(Page page) {
        for (int i = 0; i < saved.size(); i++) {
            if (((Page) saved.get(i)).version == page.version) return i;
        }
        return -1;
    }

    /** Is the text the one that shows a chosen group? */
    public boolean isTagged(String label) {
        for (int i = 0; i < saved.size(); i++) {
            if (((Page) saved.get(i)).describe().equals(label)) return true;
        }
        return false;
    }

    public boolean hasPages() {
        return pageCount() > 0;
    }

    public int pageCount() {
        return allPages().length;
    }

    /** Every chosen account, the groups' members included, each once. */
    public Account[] allPages() {
        ObjectList all = new ObjectList();
        all.addAll(pages);
        for (int i = 0; i < saved.size(); i++) {
            Account[] members = ((Page) saved.get(i)).pages;
            for (int j = 0; j < members.length; j++) {
                if (!all.contains(members[j])) all.add(members[j]);
            }
        }
        return (Account[]) all.toArray(new Account[all.size()]);
    }

    public Account[] takeNewPages() {
        return (Account[]) pages.toArray(new Account[pages.size()]);
    }

    public Page[] savedPages() {
        return (Page[]) saved.toArray(new Page[saved.size()]);
    }
}
