package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Rows are indexed by focusable rows only, submenus are found by ID, and layout is computed lazily
 * on the first paint or getBounds.
 */
public final class Menu
{
	/**
	 * Creates a menu.
	 * @param id the menu ID
	 * @param size size of container storing the items
	 * @param title the menu's title, to be shown in the title bar
	 * @param text the menu's descriptive text (can be empty)
	 */
	public Menu(int id, int size, String title, String text)
	{
		subMenus = new Vector(1, 1);
		items = new Vector(size);
		bounds = new Rect(0, 0, 0, 0);
		this.id = id;
		this.title = title;
		header = new WrappedText(text, UiResources.screenWidth - 12, 0);
		selectedIndex = 0;
	}
	
	/**
	 * Adds a menu item.
	 * @param lt the menu item
	 */
	public final void addItem(MenuRow lt)
	{
		items.addElement(lt);
	}
	
	/** Adds a menu submenu. */
	public final void addSubMenu(Menu lt)
	{
		subMenus.addElement(lt);
	}
	
	/**
	 * Handles a key event.
	 * @param key key code
	 * @return -1 or control code (click)
	 */
	public final int handleKey(int key)
	{
		// Not ready yet
		if (!laidOut)
		{
			// Until layout has run, itemCount and selectedIndex are not valid, so input is
			// ignored.
			return -1;
		}
		
		// Pass event to open submenu
		int click = -1;
		// While a submenu is open, every key goes to it. If its ID is not found the key is
		// swallowed and -1 returned.
		if (openSubMenuId != -1)
		{
			Menu m = findSubMenu(openSubMenuId);
			if (m != null)
			{
				click = m.handleKey(key);
			}
			return click;
		}
		
		// Handle based on the pressed key
		switch (key)
		{
			case Canvas.UP:
				// Previous item
				selectedIndex--;
				if (selectedIndex < 0)
				{
					// Wrap: select last item
					selectedIndex = itemCount - 1;
				}
				break;
				
			case Canvas.DOWN:
				// Next item
				selectedIndex++;
				if (selectedIndex >= itemCount)
				{
					// Wrap: select first item
					selectedIndex = 0;
				}
				break;
				
			case Canvas.LEFT:
			case Canvas.RIGHT:
				// Let the selected item handle the key
				MenuRow mi = selectedItem();
				// LEFT and RIGHT are handed to the selected row, which decides the returned code. With
				// no focusable row there is none, and -1 is returned.
				if (mi != null)
				{
					click = mi.getIndexAt(key);
				}
				break;
		}
		return click;
	}
	
	/**
	 * Activates the selected menu item.
	 * @return -1 if nothing should be done; menu item ID or control code otherwise
	 */
	public final int activate()
	{
		// Menu is not ready.
		if (!laidOut)
		{
			return -1;
		}
		
		// Pass event to open submenu
		int click = -1;
		if (openSubMenuId != -1)
		{
			Menu m = findSubMenu(openSubMenuId);
			if (m != null)
			{
				click = m.activate();
			}
			return click;
		}
		
		MenuRow li = selectedItem();
		// With no focusable row nothing is selected.
		if (li == null)
		{
			return -1;
		}
		click = li.getId();
		// A row with an index opens the submenu with that ID, and its own ID is still returned.
		if (li.index != -1)
		{
			openSubMenuId = li.index;
		}
		return click;
	}
	
	/** Performs the act of going back and returns whether the menu should be closed. */
	public final boolean goBack()
	{
		if (!laidOut)
		{
			return false;
		}
		
		// With no submenu open, the caller should close this menu. Otherwise back goes to the
		// deepest submenu, and a submenu closes only once it reports it has nothing open itself.
		if (openSubMenuId == -1)
		{
			return true;
		}
		
		Menu m = findSubMenu(openSubMenuId);
		if (m == null)
		{
			return false;
		}
		
		if (m.goBack())
		{
			openSubMenuId = -1;
		}
		return false;
	}
	
	/** Selects an item based on ID. */
	public final void select(int id)
	{
		// Counts only focusable rows, matching selectedIndex. A hidden ID is never selected, and
		// an unknown ID leaves the selection unchanged.
		int index = 0;
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			MenuRow li = (MenuRow)e.nextElement();
			if (!li.focusable)
				continue;
			if (li.id == id)
				selectedIndex = index;
			index++;
		}
	}
	
	/** Returns the current selection. */
	private MenuRow selectedItem()
	{
		int index = 0;
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			MenuRow li = (MenuRow)e.nextElement();
			if (!li.focusable)
				continue;
			if (index == selectedIndex)
			{
				return li;
			}
			index++;
		}
		return null;
	}

	/**
	 * Fetches an item.
	 * @param id the menu item ID
	 * @return the menu item, or null if not found
	 */
	public final MenuRow findItem(int id)
	{
		MenuRow li;
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			li = (MenuRow)e.nextElement();
			if (li.id == id)
			{
				return li;
			}
		}
		return null;
	}
	
	/**
	 * Enables / disables an item.
	 * @param id the menu item ID
	 * @param visible enabled flag
	 */
	public final void setItemVisible(int id, boolean visible)
	{
		MenuRow item;
		if ((item = findItem(id)) != null)
		{
			// Visibility changes sizes and the focusable count, so layout is redone on the next
			// paint.
			laidOut = false;
			item.focusable = visible;
		}
	}
	
	/** 
	 * Gets a submenu
	 * @param id the submenu ID
	 * @return the found submenu, or null if not found
	 */
	private Menu findSubMenu(int id)
	{
		Menu m;
		Enumeration e = subMenus.elements();
		while (e.hasMoreElements())
		{
			m = (Menu)e.nextElement();
			if (m.id == id)
			{
				return m;
			}
		}
		return null;
	}

	/** Sets dimensions and updates settings to match. */
	private void layout()
	{
		// Measure the menu height first.
		measure();
		
		// Find the widest element.
		int maxWidth = 0;
		int width;
		
		// Header
		if (title != null && !title.equals(""))
		{
			maxWidth = UiResources.boldFont.stringWidth(title);
		}
		
		// Header explanatory text
		if (!header.isEmpty() && header.maxWidth > maxWidth)
		{
			maxWidth = header.maxWidth;
		}
		
		// Find the widest menu item.
		MenuRow li;
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			li = (MenuRow)e.nextElement();
			if (!li.focusable)
				continue;
			if ((width = li.getWidth()) > maxWidth)
			{
				maxWidth = width;
			}
		}
		
		// Items are 10 pixels wider than the widest content; the box adds 2 more.
		int boxWidth = maxWidth + 10;
		int width2 = boxWidth + 2;
		
		// Set the same width for all items.
		e = items.elements();
		while (e.hasMoreElements())
		{
			li = (MenuRow)e.nextElement();
			if (!li.focusable)
				continue;
			li.setWidth(boxWidth);
		}
		
		// Ready.
		bounds.setCenteredX(width2, UiResources.centerX);
		laidOut = true;
	}
	
	/** Computes and updates height of menu items. */
	private void measure()
	{
		itemCount = 0;
		int lineCount = 0;
		
		// Title
		if (title != null && !title.equals(""))
		{
			lineCount++;
		}
		
		// Header explanatory text
		if (!header.isEmpty())
		{
			lineCount += header.lineCount();
		}
		
		// Compute size of menu contents based on the number of items.
		int scrollHeight = 0;
		int h = 0;
		MenuRow li;
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			li = (MenuRow)e.nextElement();
			if (!li.focusable)
				continue;
			h = li.height;
			scrollHeight += h;
			itemCount++;
		}
		
		// Compute total menu height.
		int marginHeight = 2;
		// Example: title plus a two-line header, two rows of 20, lineHeight 14: 40 + 3*14 + 2 =
		// 84, then lineMargin is added.
		int totalHeight = scrollHeight + lineCount * UiResources.lineHeight + marginHeight;
		
		// Size of box content.
		if (title != null && !title.equals("") || !header.isEmpty())
		{
			totalHeight += UiResources.lineMargin;
		}
		
		// Position the menu vertically.
		bounds.setCenteredY(totalHeight, UiResources.lowerY);
		bounds.clampToScreen();
		
		// Sanity check
		if (selectedIndex >= itemCount) 
		{
			selectedIndex = 0;
		}
	}
	
	/**
	 * Paints the menu.
	 * @param g Graphics object to paint to
	 */
	public final void paint(Graphics g)
	{
		if (!laidOut)
		{
			layout();
		}
		
		// Draw box.
		int textX = UiResources.centerX;
		int yOffset = 0;
		if (title != null && !title.equals("") || !header.isEmpty())
		{
			yOffset = UiResources.lineMargin;
		}
		UiResources.drawBox(g, bounds);
		
		g.setColor(0xC8C8C8);
		
		// Draw title.
		int lineNumber = 0;
		if (title != null && !title.equals(""))
		{
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(title, textX, rowY(0, 0), Graphics.HCENTER | Graphics.BOTTOM);
			lineNumber++;
		}
		
		// Draw header explanatory text.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (!header.isEmpty())
		{
			header.drawLines(g, textX, rowY(lineNumber, 0), Graphics.HCENTER | Graphics.BOTTOM);
			lineNumber += header.lineCount();
		}
		
		// Draw the menu items.
		Enumeration e;
		MenuRow li;
		if (items.size() > 0)
		{
			int i = 0;
			int xOffset = bounds.left + 1;
			// The first row starts below the title and header lines. With no such lines,
			// lineNumber is 0 and this moves up one line height.
			int yOffset2 = bounds.top + lineHeight + (lineNumber - 1) * UiResources.lineHeight + yOffset;
			e = items.elements();
			while(e.hasMoreElements())
			{
				li = (MenuRow)e.nextElement();
				if (!li.focusable)
					continue;
				// i counts only focusable rows, so it compares directly with selectedIndex.
				li.paint(g, xOffset, yOffset2, selectedIndex == i);
				yOffset2 += li.height;
				i++;
			}
		}
		
		// Draw open submenu.
		if (openSubMenuId != -1)
		{
			// The submenu is painted after the rows so it lies on top of them.
			Menu m = findSubMenu(openSubMenuId);
			if (m != null)
			{
				m.paint(g);
			}
		}
	}
	
	private int rowY(int line, int gap)
	{
		return bounds.top + lineHeight + line * UiResources.lineHeight + gap;
	}
	
	/**
	 * Gets menu bounds.
	 * @return bounds
	 */
	public final Rect getBounds()
	{
		if (!laidOut)
		{
			layout();
		}
		return bounds;
	}
	
	/**
	 * Checks whether a menu has an open submenu.
	 * @return false if no submenu is open
	 */
	public final boolean hasOpenSubMenu()
	{
		if (openSubMenuId > -1)
		{
			return true;
		}
		return false;
	}
	
	/** Returns true if the objects are equal. */
	public final boolean equals(Object obj)
	{
		// Identity comparison
		if (this == obj)
		{
			return true;
		}
		
		// Class
		if (!(obj instanceof Menu))
		{
			return false;
		}
		
		// Field members
		Menu m = (Menu)obj;
		// Menus are equal when their IDs match, whatever their contents.
		if (m.id == id)
		{
			return true;
		}
		
		return false;
	}
	
	/** The menu ID, or -1 if unspecified. */
	public int id = -1;
	
	/** The menu title. */
	private String title;
		
	/** The menu header explanatory text. */
	private WrappedText header;
	
	/** 
	 * Current menu item index.
	 * <p>
	 * This is the index of a <b>focusable</b> item.
	 */
	private int selectedIndex;
	
	/**
	 * Number of items in the menu.
	 * <p>
	 * This is the number of <b>focusable</b> items.
	 */
	private int itemCount;
	
	/** ID of the currently open submenu, or -1 if none is open. */
	private int openSubMenuId = -1;
	
	/** Set once the layout has been computed; cleared when it must be redone. */
	private boolean laidOut;
	
	/** Menu items. */
	private Vector items;
	
	/** The bounds of the whole area occupied by the menu. */
	private Rect bounds;
	
	/** Submenus in the menu. */
	private Vector subMenus;	

	/** Offset from the top of the box to the first text line. */
	private static int lineHeight;
	
	/** Initialize values. */
	static
	{
		lineHeight = -1;
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Integer arithmetic: a font height of 15 gives 15*6/5 + 2 = 20.
		lineHeight = font.getHeight() * 6 / 5 + 2;
	}
}
