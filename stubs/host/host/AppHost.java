// Stand-in for the Android host (a device, not rebuilt): the README's start command. With the
// content-server stand-in running, it starts the app from its launcher activity, follows it to the
// top screen, lets the consent flow and the category load finish, prints what the top screen shows
// and saves a PNG of it as target/top-screen.png. The test command leaves it out.
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.activity.MainActivity;
import xyz.lorberix.yumeijin_sindan.other.DataManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        ContentServer.start();
        Activity activity = Host.launch();
        while (!(activity instanceof MainActivity)) {
            System.out.println("started " + activity.getClass().getName());
            activity = Host.follow(activity, 10_000);
        }
        Activity top = activity;
        ProgressBar progress = top.findViewById(R.id.progress);
        Host.runUntil(() -> progress.getVisibility() == View.GONE, 15_000);
        Fragment retry = ((AppCompatActivity) top).getSupportFragmentManager()
                .findFragmentByTag("RetryDialogFragment");
        JSONObject categories = DataManager.Companion.getDataManager().getMCategoryJson();

        View root = top.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/top-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("top screen: " + top.getClass().getName());
        System.out.println("diagnosis button enabled: " + ((Button) top.findViewById(R.id.buttonSindan)).isEnabled());
        System.out.println("categories read: "
                + (categories == null ? 0 : categories.getJSONArray("category").length()));
        System.out.println("retry dialog shown: " + (retry != null));
        System.out.println("screenshot: target/top-screen.png");
    }
}
