/*
 * Holds a single constant integer id for a layout resource.
 */
package resources;

public final class LayoutIds
{
	public static final int layoutId =
		2130969494;
}
