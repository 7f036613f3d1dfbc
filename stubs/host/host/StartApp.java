// Stand-in for the Android device that hosts the app: starts the launcher activity under
// Robolectric against the local stand-in of the web API, follows the screens it opens, prints the
// texts of the screen it reaches and writes a PNG of it (target/screen.png). With
// -Dstart.login=EMAIL:PASSWORD it types them into the log-in screen and taps its button, as a user
// would, and goes on.
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import jp.lanmezo.android.freeml.AccountAddActivity;
import jp.lanmezo.android.freeml.FreemlActivity;
import jp.lanmezo.android.freeml.R;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        Activity activity = Robolectric.buildActivity(FreemlActivity.class).setup().get();
        String login = System.getProperty("start.login", "");
        for (int hops = 0; hops < 10; hops++) {
            if (activity instanceof AccountAddActivity && login.contains(":")) {
                ((EditText) activity.findViewById(R.id.aa_email_input)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) activity.findViewById(R.id.aa_password_input)).setText(login.substring(login.indexOf(':') + 1));
                activity.findViewById(R.id.aa_save).performClick();
                login = "";
            }
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(50);
                }
            }
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
