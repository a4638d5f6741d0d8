/*
 * Holds constant integer ids named for small, medium and large dimensions.
 */
package resources;

public final class DimenIds
{
	public static final int dimenSmall =
		2131165350;

	public static final int dimenMedium =
		2131165351;

	public static final int dimenLarge =
		2131165352;
}
