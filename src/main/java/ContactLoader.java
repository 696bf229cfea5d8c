import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * ContactLoader: my abstraction for managing contact traversal and storage. Contacts
 * come from the phone's contact lists and from the "contacts" recordstore.
 */
public class ContactLoader implements Runnable {
	/**
	 * entries and keys are parallel lists. keys[i] is the lookup key for entries[i], so every add
	 * or move must touch both at the same index.
	 */
	private Vector entries;
	private Vector keys;
	protected boolean started = false;
	protected boolean finished = false;
	private String[] listNames = null; 
	protected boolean available = true;
	ContactList [] contactLists;
	
	/**
	 * c'tor
	 */
	public ContactLoader() {
		entries = new Vector(100, 100);
		keys = new Vector(100, 100);
		try {
			// Throws SecurityException if PIM access is refused; the loader is then marked
			// unavailable.
			listNames = (PIM.getInstance()).listPIMLists(PIM.CONTACT_LIST);
			contactLists = new ContactList[listNames.length];
			for(int i = listNames.length - 1; i >= 0; i--)
			{
				contactLists[i] = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
			}
			// Contacts are loaded here, in the constructor. run() only sorts them.
			if(!loadContacts())
				available = false;
		} catch (SecurityException e) {
			available = false;
		} catch (Exception e) {
			available = false;
		}
	}
	
	/**
	 * run: thread run for this class. relatively short lived.
	 */
	public void run() {
		started = true;
		// Entries stay unsorted until finished is set.
		sortEntries();
		finished = true;		
	}
	
	/**
	 * Load the contact accounts
	 * @return
	 */
	public boolean loadContacts() {
		for (int k = (listNames.length)-1; k>=0;k--)
		{
			ContactList contactList = contactLists[k];
			boolean isPlainFormattedName = false;
			int nameField;
			// A single FORMATTED_NAME string is preferred. Otherwise NAME is read as a string
			// array and assembled below.
			if(contactList.isSupportedField(Contact.FORMATTED_NAME)) {
				nameField = Contact.FORMATTED_NAME;
				isPlainFormattedName = true;
			}
			else
				nameField = Contact.NAME;
			Enumeration items = null;
			// Lists lacking either a name field or TEL are skipped entirely.
			if(contactList.isSupportedField(nameField) && contactList.isSupportedField(Contact.TEL)) {
				
				try {
					items = contactList.items();
				} catch (SecurityException e) {
					// A failure on any list aborts loading, leaving entries from earlier lists in
					// place; the constructor then marks the loader unavailable.
					return false;
				} catch (PIMException e) {
					return false;
				} catch (Exception e) {
					return false;
				}
				while(items.hasMoreElements()) {
					Contact contact = (Contact) items.nextElement();
					int nameCount = contact.countValues(nameField);
					int telCount = contact.countValues(Contact.TEL);
					// both a number and a name are available
					if(telCount>0 && nameCount >0) {
						String mainName = null;
						if(isPlainFormattedName) {
							mainName = contact.getString(nameField, 0);
						}
						else {
							// Given and family names are joined with one space: {"A", "B"} gives
							// "A B". A missing part is simply left out.
							String nameParts[] = contact.getStringArray(nameField, 0);
							if(nameParts != null) {
								StringBuffer mainNameB = new StringBuffer();
								if(nameParts[Contact.NAME_GIVEN] != null)
									mainNameB.append(nameParts[Contact.NAME_GIVEN]);
								if(nameParts[Contact.NAME_FAMILY] != null) {
									if(mainNameB.length() > 0)mainNameB.append(" ");
									mainNameB.append(nameParts[Contact.NAME_FAMILY]);
								}
								mainName = mainNameB.toString().trim();
							}
						}
						String phoneVal;
						int phoneAtt;
						for(int i = 0; i < telCount; i++) {
							phoneAtt = contact.getAttributes(Contact.TEL, i);
							phoneVal = contact.getString(Contact.TEL, i);
							// A contact with no usable name uses its first number as the name for
							// all its numbers.
							if(mainName == null) {
								mainName = phoneVal;
							}
							// Only numbers with no attributes, or flagged mobile or preferred, are
							// added. Other numbers are skipped.
							if(phoneAtt == 0 || 
									(phoneAtt & Contact.ATTR_MOBILE) != 0 ||
									 (phoneAtt & Contact.ATTR_PREFERRED) != 0) {
								addEntry(
										new Account(mainName, phoneVal),
										keySuffix(phoneVal));
								}
						} // end for
					} // end if
				} // end while
				try {
					contactList.close();
				} catch (PIMException e) {
				} catch (Exception e) {
				}
			} // end if				
		} // end for
		loadStoredContacts();
		entries.trimToSize();
		keys.trimToSize();
		// After this, listNames is null, so loadContacts must only be called once.
		listNames = null;
		contactLists = null;
		return true;
	}
	
	/**
	 * addEntry: add a contact account to the in-memory list (non-persisted)
	 * @param account
	 * @param key
	 */
	protected void addEntry(Account account, String key) {
		entries.addElement(account);
		keys.addElement(key);
	}
	
	/**
	 * Load the contacts recordstore before sorting
	 */
	protected void loadStoredContacts(){
		RecordStoreAccess io = new RecordStoreAccess();
		if(io.open("contacts")) {
			byte [][] accounts = io.getAllRecords();
			for(byte[] account: accounts) {
				Account acc = AccountSerializer.fromBytes(account);
				// Stored accounts use their token as the key directly, without keySuffix.
				addEntry(acc, acc.getToken());
			}
			io.close();
		}
	}
	
	/**
	 * Get the account at array position n
	 * @param n
	 * @return the account as an account object
	 */
	protected Account entryAt(int n) {
		// A negative n is not checked here, and elementAt throws for it.
		if(n < entries.size()) 
			return (Account)entries.elementAt(n);
		else 
			return null;
	}
	
	/**
	 * Get the entire contact list as an array of accounts.
	 * @return
	 */
	protected Account[] getEntries() {
		// return the entries as an array
		Account[] eArray = new Account[entries.size()];
		Enumeration e = entries.elements();
		for(int i = 0; e.hasMoreElements();++i) {
			eArray[i] = (Account)e.nextElement();
		}
		return eArray;
	}
	
	/**
	 * Does the entry "account" exist in the contact list?
	 * @param account
	 * @return index position for quick lookups, if the entry exists
	 * or -1 if it doesn't.
	 */
	protected int indexOfEntry(Account account) {
		return entries.indexOf(account);
	}
	
	/**
	 * indexOfKey: index of the contact whose number ends like key.
	 * @param key
	 * @return index of the element
	 */
	protected int indexOfKey(String key) {
		// The same keySuffix is applied to stored keys and to the probe, so both compare on their
		// last six characters.
		return keys.indexOf(keySuffix(key));
	}

	/**
	 * Resolve a contact value to a name
	 * @param key
	 * @return String contact name as a string
	 */
	public String resolveName(String key) {
		// this number resolves to the application name
		if(key.equals("+16500000")) return "Sendm";
			
		// else fall back to the standard token lookup
		String suffix = keySuffix(key);
		// The first entry with a matching suffix wins when two numbers share their last six
		// characters.
		int iElement = keys.indexOf(suffix);
		// An unknown number resolves to itself.
		if(iElement == -1) return key;
		return ((Account)entries.elementAt(iElement)).getName();		
	}
	
	/**
	 * lookupNumber: return the number stored for the contact with this name
	 * @param name
	 * @return
	 */
	public String lookupNumber(String name) {
		Account match = new Account(name,null);
		int iElement = entries.indexOf(match);
		// Precondition: the name must be present. Otherwise indexOf returns -1 and elementAt
		// throws. GroupStore calls this only after indexOfEntry has found the entry.
		return ((Account)(entries.elementAt(iElement))).getNumber();
	}
	
	/**
	 * Sort the entries in the vector by name, gotta display 'em somehow
	 */
	private void sortEntries() {
		
		Account entry;
		String entryName;
		String key;
		int len = entries.size();
		// Insertion sort by lowercase name. It is stable and moves each key together with its
		// entry; cost is quadratic in the entry count.
		for(int i = 1; i < len ; ++i)		
		{
			entry = (Account)entries.elementAt(i);
			entryName = 
				(entry.getName()).toLowerCase();
			key = (String)keys.elementAt(i);
			int j = i - 1;
			while(((Account)entries.elementAt(j)).getName().toLowerCase().compareTo(entryName) > 0)			
			{
				entries.setElementAt(entries.elementAt(j), j + 1);
				keys.setElementAt(keys.elementAt(j), j + 1);
				j--;
				// Stops before index -1 is read; the element is then placed at slot 0.
				if(j < 0) 
					break;
			}
			entries.setElementAt(entry, j + 1);
			keys.setElementAt(key,j + 1);
		}
	}

	/**
	 * Standardize our lookup token type (keySuffix)
	 * @param value
	 * @return the token
	 */
	private String keySuffix(String value) {
		int len = value.length();
		// Values of six characters or fewer are kept whole. For example, "0123456789" becomes
		// "456789".
		if( len<=6 ) return value;
		return value.substring(len-6,len);
	}
}
