/*
 * Adds nothing to MyWidgetIntentReceiver, so this second receiver class handles every action in
 * exactly the same way.
 */
package velmeVan.com;

public class MyWidgetIntentReceiverLarge extends
		MyWidgetIntentReceiver {
}
