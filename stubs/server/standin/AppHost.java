// Host stand-in: Android itself is not here, so the README's start runs the app under Robolectric
// through this class. It does only a host's part: it starts the tracking-server stand-in, starts
// MainActivity as the launcher intent does, types the account given with -Demail and -Dpassword
// (if any) and taps "Entrar", lets the main looper run, prints the texts that the screen shows,
// and stops the stand-in.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.privalio.gpstracking.MainActivity;
import com.privalio.gpstracking.R;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        TrackingServer server = new TrackingServer(Paths.get("stubs/data.json"), Integer.getInteger("port", 8082));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            String email = System.getProperty("email");
            if (email != null) {
                ((EditText) activity.findViewById(R.id.server_address)).setText("http://127.0.0.1:" + server.getPort());
                ((EditText) activity.findViewById(R.id.email)).setText(email);
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.sign_in).performClick();
            }
            AdapterView<?> devices = activity.findViewById(R.id.device_list);
            for (int i = 0; i < 300 && devices.getCount() == 0 && ShadowToast.getTextOfLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            print(activity.getWindow().getDecorView());
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("[aviso] " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  - " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean password = (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            String shown = text.length() == 0 ? "(" + text.getHint() + ")" : password ? "••••••" : text.getText().toString();
            System.out.println((view instanceof EditText ? "[campo] " : view.isClickable() ? "[botão] " : "") + shown);
        }
    }
}
