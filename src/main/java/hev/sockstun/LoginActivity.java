/*
 * A login screen that skips straight to MainActivity when Preferences already holds an auth token,
 * and otherwise shows an email and password form. Pressing login posts the credentials plus device
 * details as JSON to the backend on a worker thread, then parses the reply. On a reply with ok set
 * and a non-empty token, the token, email and device id are saved and MainActivity opens. Any
 * other reply shows an error, as a dialog for HTTP 429 and as a toast otherwise. The progress bar
 * and login button are toggled around each request, and every UI update goes through
 * runOnUiThread.
 */
package hev.sockstun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * The backend base comes from the JVM system property "backend" and falls back to a fixed
     * default; the login endpoint appends its path to it.
     */
    private static final String BACKEND = System.getProperty("backend", "https://panel.example/api");

    // Endpoints base
    private static final String LOGIN_URL    = BACKEND + "/auth/login.php";

    // Páginas web
    private static final String REGISTER_URL = "https://panel.example/pages/register.php";
    private static final String FORGOT_URL   = "https://panel.example/pages/login.php";

    private static final boolean TEST_MODE_GO_MAIN = true;

    private EditText editEmail, editPass;
    private TextView tvForgot;
    private Button btnLogin, btnCreate;
    private ProgressBar progress;
    private Preferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, so it comes ahead of inflating
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getActionBar() != null) getActionBar().hide();

        prefs = new Preferences(this);

        // Si hay token guardado => entra directo
        String savedToken = safeStr(prefs.getAuthToken());
        // safeStr maps null to empty and trims, so a whitespace-only token counts as no session.
        // The return skips inflating the layout, which leaves every view field null on this path.
        if (!savedToken.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Si NO hay sesión => mostramos Login
        setContentView(R.layout.activity_login);

        editEmail = findViewById(R.id.etUser);
        editPass  = findViewById(R.id.etPass);
        btnLogin  = findViewById(R.id.btnLogin);

        progress = findViewById(R.id.login_progress);
        // progress, tvForgot and btnCreate are null-checked wherever they are used, while btnLogin
        // and the two edit fields are used directly.
        if (progress != null) progress.setVisibility(View.GONE);

        tvForgot = findViewById(R.id.forgot);
        btnCreate = findViewById(R.id.btnCreate);

        // Abrir links web
        if (tvForgot != null) tvForgot.setOnClickListener(v -> openUrl(FORGOT_URL));
        if (btnCreate != null) btnCreate.setOnClickListener(v -> openUrl(REGISTER_URL));

        btnLogin.setOnClickListener(v -> doLogin());
    }

    private void openUrl(String url) {
        try {
            // ACTION_VIEW throws when no app can handle the URI, and the catch turns that into a
            // toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast("No pude abrir el link");
        }
    }

    private void doLogin() {
        // Both inputs are trimmed, so a password entered as " abc " is sent as "abc".
        final String email = (editEmail.getText() != null) ? editEmail.getText().toString().trim() : "";
        final String pass  = (editPass.getText() != null) ? editPass.getText().toString().trim() : "";

        if (email.isEmpty() || pass.isEmpty()) { toast("Completa email y password"); return; }

        if (progress != null) progress.setVisibility(View.VISIBLE);
        // Disabling the button blocks a second concurrent request until one of the UI callbacks
        // enables it again.
        btnLogin.setEnabled(false);

        // Android forbids network I/O on the main thread, so the request runs on a new Thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // deviceId is captured as final so the UI callback stores exactly the value that
                // was sent.
                final String deviceId = getAndroidId();
                final String model = Build.MODEL;
                final int sdk = Build.VERSION.SDK_INT;
                final String appVersion = getAppVersionName();

                URL url = new URL(LOGIN_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                JSONObject payload = new JSONObject();
                payload.put("email", email);
                payload.put("password", pass);
                payload.put("device_id", deviceId);
                payload.put("model", model);
                payload.put("sdk", sdk);
                payload.put("app_version", appVersion);

                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // A 2xx reply is read from the input stream and anything else from the error
                // stream, so a JSON error body still reaches the parser. A null error stream makes
                // the Scanner throw, which ends in the generic connection-error path.
                java.io.InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();

                // The "\\A" delimiter makes next() return the whole stream as one token, and an
                // empty stream yields "".
                Scanner s = new Scanner(is, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
                String resp = s.hasNext() ? s.next() : "";
                s.close();

                JSONObject json;
                try {
                    // An empty or non-JSON body, such as an HTML error page, is replaced by an
                    // object with ok false and a fixed message, so the UI branch always has JSON
                    // to read.
                    json = new JSONObject(resp);
                } catch (Exception parseEx) {
                    json = new JSONObject();
                    json.put("ok", false);
                    json.put("error", "Respuesta inválida del servidor.");
                }

                final JSONObject finalJson = json;

                runOnUiThread(() -> {
                    if (progress != null) progress.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);

                    // optBoolean returns false when "ok" is absent, so a reply without it is
                    // treated as a failure.
                    if (finalJson.optBoolean("ok")) {
                        String token = finalJson.optString("token", "").trim();
                        // A successful reply without a token leaves the user on this screen and
                        // stores nothing.
                        if (token.isEmpty()) {
                            toast("Login OK pero token vacío. Revisa tu API.");
                            return;
                        }

                        // The session is saved before MainActivity starts, so a later launch finds
                        // the token in onCreate.
                        prefs.setAuthToken(token);
                        prefs.setAuthEmail(email);
                        prefs.setDeviceId(deviceId);

                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                        return;
                    }

                    String err = finalJson.optString("error", "Login inválido");
                    // When the reply has no "error" field, the message falls back to "Login
                    // inválido".
                    if (code == 429) showLimitDialog(err);
                    else toast(err);
                });

            } catch (Exception e) {
                // Any exception, including a timeout after 15 seconds, restores the button and
                // progress bar and shows a generic message.
                runOnUiThread(() -> {
                    if (progress != null) progress.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);
                    toast("Error de conexión");
                });
            } finally {
                // The connection is released on both the success path and the failure path.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void showLimitDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Límite de dispositivos")
                .setMessage(message + "\n\nTip: Cierra sesión en otro teléfono o espera unos minutos.")
                .setPositiveButton("OK", (d, w) -> d.dismiss())
                .setNeutralButton("Abrir Panel", (d, w) -> {
                    d.dismiss();
                    // The dashboard link goes through openUrl, so a failure to open it shows a
                    // toast instead of crashing.
                    openUrl("https://panel.example/dashboard");
                })
                .show();
    }

    private String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "", so the payload always carries a string device_id.
        return (id == null) ? "" : id;
    }

    private String getAppVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String v = (pInfo.versionName == null) ? "" : pInfo.versionName.trim();
            // A missing or blank version name, or any failure looking it up, is reported as "0".
            return v.isEmpty() ? "0" : v;
        } catch (Throwable ignored) {
            return "0";
        }
    }

    private String safeStr(String s) {
        return (s == null) ? "" : s.trim();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
