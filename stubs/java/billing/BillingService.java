package billing;

/**
 * STAND-IN for the operator billing service that a phone would reach for the game's purchase
 * step. The real service is not rebuilt here: this one always answers unpaid. Only a test's own
 * call to setPaidForTest may change that answer; nothing in the game calls it.
 */
public class BillingService
{
	private static boolean paid = false;

	/**
	 * Asks whether the purchase of item is paid.
	 */
	public static boolean purchase(String item)
	{
		return paid;
	}

	public static void setPaidForTest(boolean value)
	{
		paid = value;
	}
}
