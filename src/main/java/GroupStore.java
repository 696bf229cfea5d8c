import java.util.Vector;

import javax.microedition.rms.RecordComparator;

/**
 * GroupStore is pretty-much the group management class. In this, I provide my 
 * implementations for getting, sorting, iterating through, and deserializing my 
 * Page (group) objects.
 *
 */
public class GroupStore extends RecordStoreAccess implements RecordComparator {

	// reconciled contact list
	ContactLoader contacts;

	/**
	 * GroupStore: c'tor, pretty simple - open the potentially existing record
	 * store, creating it if it doesn't exist, then reconcile the groups
	 * with the contact list.
	 * @param cl
	 */
	public GroupStore(ContactLoader cl) {
		// The store is opened and contacts assigned before reconciliation, which needs both.
		openGroupStore();
		contacts = cl;
		
		// run a reconciliation between the contact list and the group of 
		// accounts..
		reconcileGroups();
	}
	
    protected boolean openGroupStore() {
    	return open("Groups");
    }

    /**
     * reconcileGroups
     * 
     * Makes sure that the names and numbers of accounts within groups
     * match the contact list. Accounts not found in the contact list are
     * dropped, and a group left without accounts is deleted.
     */
    private void reconcileGroups() {
		// my record wrapper for the group
		byte[][] records = getAllRecords();		
		int size = records.length;
 		for (int i = 0; i < size; i++) {
			// changed flag indicating group needs to be saved
			boolean changed = false;
 			// result of entry lookup from the contactlist			
			int entryIndex;
 			// result of token lookup from the contactlist
			int keyIndex;
 			// group object
			Page group = new Page();
			// The record ID comes from the stored version, which addGroup sets to the record ID
			// before saving.
			group.deserialize(records[i]);
 			// record id
			int version = group.version;
			// group string
			String label = group.label;
 			// very possible for there to be problem accounts, we fix this here
			Vector keptAccounts;
 			// action account pointer
			Account a;

			int len = group.pageCount;
 			keptAccounts = new Vector(len);
 			// for each potentially changed account....
			for (int j = 0; j < len; j++) {
				// get the account object
				a = new Account(group.pages[j].getName(), group.pages[j].getNumber()); 	
 				// if the name is the number itself, keep it as is
				if(a.getName().compareTo(a.getNumber())==0) {					
					// An account whose name equals its number has no name to refresh, so it is
					// kept unchanged without any contact lookup.
					keptAccounts.addElement(a);					
					continue;
				}

 				// get the entry and the token index from the contact list
				entryIndex = contacts.indexOfEntry(a);
				// The number is matched by its last six characters only (see
				// ContactLoader.keySuffix).
				keyIndex = contacts.indexOfKey(a.getNumber());
 				// if we can't find the account.. we delete it
				if (keyIndex == -1 && entryIndex == -1) {
					// Found neither by account nor by number: the account is dropped and the group
					// must be rewritten.
					changed = true;
					continue;

					// else we found the token, make sure the name is updated
				}
				else if (keyIndex != -1) {
					// get the name
					String cname = contacts.resolveName(a.getNumber());
					// A number match takes priority over a name match; only the display name is
					// refreshed here.
					if (cname.compareTo(a.getName()) != 0) {
						a.setName(cname);
						changed = true;
					}
					keptAccounts.addElement(a);
					
				// else, we found the entry based on name..
				} else if (entryIndex != -1) {
					// Always marks the group changed, even when the looked-up number turns out to
					// be the same.
					changed = true;
					// fix the number if it has been changed
					a.setNumber(contacts.lookupNumber(a.getName()));
					keptAccounts.addElement(a);
				}
			}
 			// if we've changed something, save it
			if (changed) {
				keptAccounts.trimToSize();
				int clen = keptAccounts.size();
				Account[] accounts = new Account[clen];
				for (int k = 0; k < clen; k++) {
					accounts[k] = (Account) keptAccounts.elementAt(k);
				}

 				// update the group in the store
				if (keptAccounts.size() == 0) {
					// A group with no accounts left is deleted rather than saved empty.
					deleteRecord(version);
				} else {
					// The label is written back unchanged.
					updateGroup(version, label, accounts);
				}
			}
		}
	}
	
    /**
     * addGroup: called when a new page is created. This 
     * generates a version ID (record ID for the serializer).
     * @param newPage: page to be put into the recordstore.
     */
    public int addGroup(Page newPage) {
    	if(newPage == null) return -1;
		int version = nextRecordId();
		if(version == -1) return version;
		newPage.version = version;
		return addRecord(newPage.serialize());
    }
	
	/**
	 * updateGroup: update the group and its contents
	 * @param version: the masthead.. the record ID to update
	 * @param accounts: accounts (pages) what it says...
	 */
	protected boolean updateGroup(int version, String label, Account[] accounts) {

		// The existing record is read first so that fields other than pageCount, label and pages
		// are preserved.
		byte[] record = getRecord(version);
		Page result = new Page();
		result.deserialize(record);
		result.pageCount = accounts.length;
		result.label = label;
		result.pages = accounts;	
			
		// write it back out..
		return setRecord(version, result.serialize());
	}

	
	/**
	 * containsGroup: does the group exist in the RMS
	 * @param label - group label (filter)
	 * @return boolean: always a boolean, never a number
	 */
	protected boolean containsGroup(String label) {
		if(label == null) return false;
		byte [][] records = getAllRecords();
		int len = records.length;
		Page page;
		for(int i = 0; i < len; ++i) {
			page = new Page();
			page.deserialize(records[i]);
			// Linear scan that deserializes every record; it stops at the first label match.
			if(label.equals(page.label)) {
				return true;
			}
		}
		return false;
	}


	/* (non-Javadoc)
	 * @see javax.microedition.rms.RecordComparator#compare(byte[], byte[])
	 */
	public int compare(byte[] first, byte[] second) {
		
		// compare groups by label
		Page page = new Page();
		page.deserialize(first);
		String label = page.label;
		// One Page is reused, so the first label is copied out before the second deserialize
		// overwrites it.
		page.deserialize(second);
		int result = label.compareTo(page.label);
		// Normalized to RecordComparator's PRECEDES (-1), FOLLOWS (1) and EQUIVALENT (0).
		if(result < 0)
			return -1;
		if(result > 0) 
			return 1;
		return 0;
	}

}
