package app.orders;

/** Hands a chat load's result (a ChatResult, or a kotlin.Result failure) to the screen on the UI thread. */
public final class ChatResultTask implements Runnable {
    final BaseChatActivity activity;
    final Object result;
    final int kind;

    public ChatResultTask(BaseChatActivity activity, Object result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.loading = false;
        if (activity.isFinishing()) return;
        if (result instanceof ChatResult) activity.show((ChatResult) result);
        else activity.statusView.setText("Нет связи с чатом. Повторим через несколько секунд.");
    }
}
