/*
 * Holds an icon resource id and a label; toString yields the label shown in lists.
 */
package app.ui;

public class IconItem
{

	int iconRes;
	String text;

	public IconItem(int ic, String txt)
	{
		iconRes = ic;
		text = txt;
	}

	public int getIconRes()
	{
		return iconRes;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
