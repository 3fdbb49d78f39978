/**
 * Billing-result callback; its two flags are implicitly static final constants, fixed at false.
 */
public interface ACE_Interface {
	public boolean SubscriptionCheckDone=false;
	public boolean ACE_Connection_Ready=false;
	public void BillingWasSuccessful(boolean success,int ServiceID);
}
