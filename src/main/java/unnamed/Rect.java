package unnamed;

/**
 * Represents a rectangle using the left, top, right, and bottom values.
 *
 */
public final class Rect
{
	public int left, top, right, bottom;

	/**
	 * Create an empty rectangle.
	 */
	public Rect()
	{
		this(0, 0, 0, 0);
	}

	/**
	 * Create a rectangle with the given coordinates.
	 *
	 * @param left   Left boundary.
	 * @param top    Top boundary.
	 * @param right  Right boundary.
	 * @param bottom Bottom boundary.
	 */
	public Rect(final int left, final int top, final int right, final int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Sets horizontal coordinates, keeping the same width but
	 * moving horizontal center to specified point.
	 *
	 * @param width   Horizontal size of the rectangle.
	 * @param centerX Horizontal center coordinate of the item.
	 */
	public final void setCenteredX(final int width, final int centerX)
	{
		// Integer division biases odd widths left. For example, width 7 at centerX 10 gives left 7
		// and right 14.
		this.left = centerX - width / 2;
		this.right = left + width;
	}

	/**
	 * Sets vertical coordinates, keeping the same height but
	 * moving vertical center to the specified point.
	 *
	 * @param height  Vertical size of the rectangle.
	 * @param centerY Vertical center coordinate of the rectangle.
	 */
	public final void setCenteredY(final int height, final int centerY)
	{
		this.top = centerY - height / 2;
		this.bottom = top + height;
	}

	public final int width()
	{
		return right - left;
	}

	public final int height()
	{
		return bottom - top;
	}

	/**
	 * Shifts current rectangle into the visible area.
	 */
	public final void clampToScreen()
	{
		// move down because of top bar
		if(top < UiResources.topBarHeight)
		{
			int diff = UiResources.topBarHeight - top;
			top += diff;
			bottom += diff;
		}

		// move up because of bottom bar
		if(bottom > UiResources.bottomY)
		{
			int diff = bottom - UiResources.bottomY;
			bottom -= diff;
			top -= diff;
		}

		// final check - if rectangle is too large, resize it
		if(top < UiResources.topBarHeight)
			top = UiResources.topBarHeight;

		// Horizontal edges are clamped, not shifted, so width can shrink.
		if(left < 1)
			left = 1;
		if(right > UiResources.screenWidth)
			right = UiResources.screenWidth;
		if(bottom > UiResources.screenHeight)
			bottom = UiResources.screenHeight;
	}
}
