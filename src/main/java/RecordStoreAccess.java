import java.io.UnsupportedEncodingException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RecordStoreAccess is the base class for all RMS access. Basically, I
 * support adding a serialized record of type Persistent, retrieving an
 * entire recordstore as a list, iterating, and deleting.
 *
 */
public class RecordStoreAccess {

	/**
	 * Null until open succeeds. Most methods below use it without a null check.
	 */
	protected RecordStore store = null;

	/**
	 * open: call this to create or open the requested record store.
	 * @param storeName
	 * @return
	 */
	public boolean open(final String storeName) {
			// A second open is a no-op that still returns true, even when called with a different
			// store name.
			if(store == null) {
				try {
					store = RecordStore.openRecordStore(storeName, true);
				} catch (RecordStoreFullException e) {
					return false;
				} catch (RecordStoreNotFoundException e) {
					return false;
				} catch (RecordStoreException e) {
					return false;
				}
			}
		return true;
	}
	
	/**
	 * addRecord: Adds the bytes to the recordstore
	 * and returns the record id.
	 * @param bytes
	 * @return
	 */
	public int addRecord(final byte[] bytes) {
		if(bytes == null) return -1;
		int result = -1;
		try {
			// Returns -1 on null input or any store error. RMS record IDs start at 1, so -1 never
			// collides with a real ID.
			result = store.addRecord(bytes, 0, bytes.length);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {			
		}
		return result;
	}	
	
	/**
	 * getRecord: get the byte array itself.
	 * @param record
	 * @return
	 */
	public byte [] getRecord(int record) {
		byte [] result = null;
		try {
			// Null for both a missing ID and a store error; callers cannot tell the two apart.
			result = store.getRecord(record);
		} catch (RecordStoreNotOpenException e) {
		} catch (InvalidRecordIDException e) {			
		} catch (RecordStoreException e) {
		}
		return result;		
	}
	
	/**
	 * addItem: adds this persistent item to the recordstore and returns the new 
	 * version as its ID in the database.
	 * @param item
	 * @return
	 */
	public int addItem(final Persistent item) {
		if(item == null) return -1;
		// The ID is taken before the add and written into the item, so the stored bytes carry
		// their own record ID. This only matches if no other add happens between the two calls.
		int version = nextRecordId();
		if(version == -1) return version;
		item.version = version;
		return addRecord(item.serialize());
	}
	
	/**
	 * Get the next available record ID
	 * @return ID
	 */
	protected int nextRecordId() {
		int result = -1;
		try {
			result = store.getNextRecordID();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}	
		return result;
	}
	
	/**
	 * set a record 
	 * @param id
	 * @param recordBytes
	 * @return
	 */
	protected boolean setRecord(int id, final byte[] recordBytes) {
		if(recordBytes == null) return false;
		try {
			store.setRecord(id, recordBytes, 0, recordBytes.length);
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (InvalidRecordIDException e) {
			return false;
		} catch (RecordStoreFullException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * getAllRecords: get every record of the store.
	 * @return an array of byte arrays, or null on failure
	 */
	protected byte[][] getAllRecords() {
		// The third argument is passed to RecordStore.enumerateRecords as its keep-updated flag.
		return enumerateRecords(null, null, true);
	}
	

	/**
	 * enumerateRecords: get back all records satisfying whatever arguments are filled in.
	 * @param filter
	 * @param comparator
	 * @param keepUpdated
	 * @return
	 */
	protected byte[][] enumerateRecords(
			RecordFilter filter,
			RecordComparator comparator,
			boolean keepUpdated) {
		byte[][] resultArray = null;
		// Unlike the other accessors, a missing store is reported by throwing rather than by a
		// null result.
		if (store == null)
			throw new NullPointerException("RecordStore is Null");

		try {
			RecordEnumeration recordEnum = store.enumerateRecords(filter,
					comparator, keepUpdated);

			// Sized to the whole store, not to the matches. With a filter, unused trailing slots
			// stay null: 5 records and 3 matches leave slots 3 and 4 null.
			resultArray = new byte[store.getNumRecords()][];
			int i = 0;
			while (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();
				resultArray[i] = store.getRecord(recordId);
				i++;
			}
			recordEnum.destroy();
		}
		catch (RecordStoreNotOpenException e) {
			return null;
		} catch (InvalidRecordIDException e) {
			return null;
		} catch (RecordStoreException e) {
			return null;
		}
		// Null on any store error, so callers must check before using length.
		return resultArray;
	}
	
	/**
	 * Get the number of records in the store.
	 * @return
	 */
	public int getRecordCount() {
		try {
			return store.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
		}
		return -1;	
	}
	
	/**
	 * delete a record
	 * @param id
	 * @return
	 */
	protected boolean deleteRecord(int id) {
		try {
			store.deleteRecord(id);
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (InvalidRecordIDException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		return true;		
	}

	/**
	 * Storage Version for debugging...
	 * @return
	 */
	public int getVersion() {
		int result = -1;
		
		try {
			result = store.getVersion();
		} catch (RecordStoreNotOpenException e) {
		}
		
		return result;
	}
	
	/**
	 * close the store
	 * @return true for closed (or not opened) or false for failed closing.
	 */
	protected boolean close() {
	 	// A store that was never opened counts as closed. The reference is dropped after closing, so
	 	// a later open() opens the store again.
	 	if(store != null) {
		    try {
				store.closeRecordStore();
				store = null;
			} catch (RecordStoreNotOpenException e) {
				return false;
			} catch (RecordStoreException e) {
				return false;
			}
	 	}
	 	return true;
	}
	
	/**
	 * Convert a byte array in to a String
	 * @param array
	 * @return converted String
	 */
	protected static String bytesToString(final byte[] array) {
		String str = null;
		try {
			str = new String(array, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// Falls back to the platform default encoding when UTF-8 is unsupported.
			str = new String(array);			
		}	
		return str;			
	}
	
	/**
	 * Converts a String into a byte array.
	 * @param str
	 * @return converted byte array
	 */
	protected static byte[] stringToBytes(final String str) {
		byte[] array = null;
		try {
			array = str.getBytes("UTF-8");		
		} catch (UnsupportedEncodingException e) {
			array = str.getBytes();		
		}
		return array;
	}
	
	/**
	 * Convert base 36 String into an integer
	 */
	protected static int parseBase36(String str)
	{
		// Digits are case-insensitive: "z" is 35 and "10" is 36. Invalid characters throw
		// NumberFormatException.
		return Integer.parseInt(str,36);
	}
	
	/**
	 * Encode a number in base 36, left-padded with zeros to at least min characters.
	 * @param number
	 */
	protected static String encodeBase36Padded(int number, int min)
	{
		// Output uses lowercase digits. For example, 35 with min 3 gives "z", which is padded to
		// "00z".
		String str = Integer.toString(number,36);

		// Strings already at least min long are returned unchanged, never truncated.
		for(;str.length() < min;)
			str = new StringBuffer().append("0").append(str).toString();
		return str;
	}

}
