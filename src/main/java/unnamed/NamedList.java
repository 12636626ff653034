package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * List of <code>BluetoothDevice</code> objects that can be searched
 * by device address.
 */
public final class NamedList
{
	public BluetoothDevice selected = null;

	private Vector items = null;

	// public API

	public NamedList()
	{
		// Starts with room for 5 entries and grows 5 at a time.
		items = new Vector(5, 5);
	}

	/**
	 * Adds specified item to the list.
	 *
	 * @param item Device description to be added to the list.
	 */
	public final void add(final BluetoothDevice item)
	{
		items.addElement(item);
	}

	/**
	 * Looks through the list and returns item with specified address.
	 *
	 * @param address Address of the desired device.
	 * @return Returns an item if it is present in the list,
	 *         <code>null</code> otherwise.
	 */
	public final BluetoothDevice findByAddress(final String address)
	{
		BluetoothDevice item = null;
		boolean found = false;

		// The first entry whose address compares equal wins. A null address makes String.compareTo
		// throw. Returns null when nothing matches.
		for(Enumeration e = items.elements(); e.hasMoreElements();)
		{
			// retrieve device information
			item = (BluetoothDevice) e.nextElement();

			// check if any of them has specified address
			if(item.getAddress().compareTo(address) == 0)
			{
				found = true;
				break;
			}
		}

		if(found)
			return item;
		else
			return null;
	}

	public final int size()
	{
		return items.size();
	}
}//class NamedList
