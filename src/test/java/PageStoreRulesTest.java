/*
 * Tests PageStore, which holds single accounts and saved groups (Page). allPages merges accounts
 * and group members so that each person appears once. Groups are matched by version alone, so
 * their labels and members do not affect matching. removePage affects only the single accounts,
 * and isTagged recognises only group labels. Each test builds a fresh store, so no state carries
 * between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** PageStore: the chosen recipients, accounts and whole groups. */
public class PageStoreRulesTest {

    private final Account ann = new Account("Ann", "5550111");
    private final Account bob = new Account("Bob", "5550122");

    /**
     * Builds a group Page whose pageCount is the member count, so group(1, "G") is an empty group
     * that carries only a version and a label.
     */
    private static Page group(int version, String label, Account... members) {
        Page p = new Page();
        p.version = version;
        p.label = label;
        p.pageCount = members.length;
        p.pages = members;
        return p;
    }

    /**
     * Joins names with a ";" after each one, so two accounts give "Ann;Bob;" and an empty array
     * gives "".
     */
    private static String names(Account[] a) {
        String s = "";
        for (int i = 0; i < a.length; i++) s += a[i].getName() + ";";
        return s;
    }

    @Test
    public void allPagesListsAccountsAndGroupMembersOnce() {
        PageStore s = new PageStore();
        s.addPage(ann);
        // An equal but separate Account for Ann is added, and Ann still appears once in allPages.
        s.addPage(new Account("Ann", "5550111"));
        s.addSaved(group(1, "G", new Account("Ann", "5550111"), bob));
        s.addSaved(group(2, "H", bob));
        assertEquals("Ann;Bob;", names(s.allPages()));
        // pageCount agrees with the two distinct people that allPages lists, not with the four
        // additions made above.
        assertEquals(2, s.pageCount());
        assertTrue(s.hasPages());
    }

    @Test
    public void sameGroupIsTheSameRecordIdAndIsRemovedByIt() {
        PageStore s = new PageStore();
        s.addSaved(group(1, "G", ann));
        // Version 1 again with a new label counts as the same group, so only G and H remain.
        s.addSaved(group(1, "G renamed", ann));
        s.addSaved(group(2, "H", bob));
        assertEquals(2, s.savedPages().length);
        // An empty group with version 1 and another label still removes G, together with its
        // members.
        s.removeSaved(group(1, "other label"));
        assertEquals("Bob;", names(s.allPages()));
        // Label "H" with version 7 removes nothing, because version is the match.
        s.removeSaved(group(7, "H"));
        assertEquals(1, s.savedPages().length);
    }

    @Test
    public void removePageTakesOffOneAccountButNotGroupMembers() {
        PageStore s = new PageStore();
        s.addAllPages(new Account[] { ann, bob });
        s.addSaved(group(1, "G", bob));
        // An account with Bob's name but another number still takes the single Bob off.
        s.removePage(new Account("Bob", "x"));
        assertEquals("Ann;", names(s.takeNewPages()));
        // Bob still shows through group G, which removePage leaves untouched.
        assertEquals("Ann;Bob;", names(s.allPages()));
    }

    @Test
    public void isTaggedOnlyForChosenGroupLabels() {
        PageStore s = new PageStore();
        s.addPage(ann);
        s.addSaved(group(1, "Friends", bob));
        // A group label counts as tagged, but an account's name does not.
        assertTrue(s.isTagged("Friends"));
        assertFalse(s.isTagged("Ann"));
        assertFalse(new PageStore().hasPages());
    }

    @Test
    public void takeNewPagesAndSavedPagesKeepTheirKinds() {
        PageStore s = new PageStore();
        s.addPage(ann);
        Page g = group(3, "G", bob);
        s.addSaved(g);
        assertEquals("Ann;", names(s.takeNewPages()));
        assertArrayEquals(new Page[] { g }, s.savedPages());
    }
}
