package local.orderpopup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Yandex Go sign-in page of one trial account: the account's login stands for
 * the signed-in user, and the session it ends with (user_id, user_agent, cookie) is kept in
 * GoSessionVault under the screen's role. The real sign-in service is not rebuilt.
 */
public abstract class GoLoginActivity extends Activity {
    /** "price" or "coefficient": the vault entry this screen signs in. */
    protected abstract String role();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(20, 32, 20, 20);
        TextView title = new TextView(this);
        title.setText("Вход в Яндекс Go");
        page.addView(title);
        final EditText login = new EditText(this);
        login.setHint("Логин");
        page.addView(login);
        final TextView status = new TextView(this);
        Button enter = new Button(this);
        enter.setText("Войти");
        page.addView(enter);
        page.addView(status);
        setContentView(page);
        enter.setOnClickListener(view -> {
            String account = login.getText().toString().trim();
            if (account.isEmpty()) { status.setText("Укажите логин"); return; }
            try {
                GoSessionVault.save(this, role(), new JSONObject().put("user_id", account)
                        .put("user_agent", System.getProperty("http.agent", "Android"))
                        .put("cookie", "Session_id=" + UUID.randomUUID()));
                finish();
            } catch (Exception error) {
                status.setText("Не удалось сохранить вход");
            }
        });
    }
}
