/*
 * Runnable with two branches chosen by $id. Branch 0 scrolls the chat to its end and hides the
 * new-messages button. Any other id calls getRepository and passes its value, or the caught
 * failure wrapped as a Kotlin Result failure, to ChatResultTask on the UI thread.
 */
package app.orders;

public final class ChatUpdateTask implements Runnable {
    public final int $id;
    public final BaseChatActivity activity;

    public ChatUpdateTask(BaseChatActivity activity, int i) {
        this.$id = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Object result;
        BaseChatActivity chatActivity = this.activity;
        switch (this.$id) {
            case 0:
                // 130 is View.FOCUS_DOWN, which scrolls to the bottom; 8 is View.GONE.
                chatActivity.scrollView.fullScroll(130);
                chatActivity.newMessagesButton.setVisibility(8);
                return;
            default:
                // The loaded value, or the failure, is handed to the UI thread
                try {
                    result = chatActivity.getRepository();
                } catch (Throwable e) {
                    result = kotlin.ResultKt.createFailure(e);
                }
                chatActivity.runOnUiThread(new ChatResultTask(chatActivity, result, 0));
                return;
        }
    }
}
