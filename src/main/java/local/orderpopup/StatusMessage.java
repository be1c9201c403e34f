/*
 * Runnable that sets the activity's status text, posted to the UI thread by worker code.
 */
package local.orderpopup;

class StatusMessage implements Runnable {
 private final GoAccountsActivity activity; private final String value;
 StatusMessage(GoAccountsActivity activity, String status) { this.activity = activity; value = status; }
 public void run() { activity.status.setText(value); }
}
