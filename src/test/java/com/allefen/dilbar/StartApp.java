/*
 * Robolectric test that launches one of the app's launcher activities the way a launcher would,
 * waits until its playlist has loaded, then reports what the window shows. The launcher list from
 * the PackageManager picks both the activity and, by appending "_PlaylistManager" to its name, the
 * service class that the wait polls through host.running. After the wait, the decor view is laid
 * out again and dumped as text through texts and collect, then drawn into a PNG. The assertion
 * comes last, so the dump and picture are written even when no rows loaded.
 */
package com.allefen.dilbar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as the launcher would: resolves the launcher screens through the
 * PackageManager, starts the first (or the one named by -Dscreen=ClassName), brings it to
 * resumed with its playlist shown, prints what the window shows and writes a PNG of it to
 * target/screen-ClassName.png. Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio417872]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LoopbackServer.start();
        AppHost host = new AppHost();
        PackageManager pm = host.app.getPackageManager();
        List<ResolveInfo> launchers = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
        String wanted = System.getProperty("screen", "");
        // Without -Dscreen the first launcher is kept; otherwise the last name ending in "." plus
        // the wanted name wins, so "Audio417872" matches "com.allefen.dilbar.Audio417872" but not
        // "com.allefen.dilbar.XAudio417872".
        ResolveInfo chosen = launchers.get(0);
        for (ResolveInfo r : launchers) {
            if (!wanted.isEmpty() && r.activityInfo.name.endsWith("." + wanted)) {
                chosen = r;
            }
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app.getPackageName(), chosen.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(chosen.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Service> manager = (Class<? extends android.app.Service>)
                Class.forName(chosen.activityInfo.name + "_PlaylistManager");
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && host.running(manager) == null, 20000);
        // A condition that never holds just lets the app run another 500 ms, so work posted after
        // the wait can finish.
        host.runUntil(() -> false, 500);
        View decor = activity.getWindow().getDecorView();
        // Measuring again at the current size with EXACTLY specs makes the rows that arrived after
        // setup take their places before the window is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());

        System.out.println("Launcher screens: " + launchers.size());
        System.out.println("Screen: " + cls.getSimpleName() + " (resumed: "
                + (controller.get().getWindow().getDecorView().isShown()) + ")");
        System.out.println("Title: " + activity.getTitle());
        // A null adapter counts as zero rows, which fails the assertion at the end.
        int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        System.out.println("Tracks: " + rows);
        // Only rows attached as children are dumped, which may be fewer than the adapter's item
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        File png = new File("target/screen-" + cls.getSimpleName() + ".png");
        // Bitmap.createBitmap throws if the decor has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getPath());
        assertTrue("the playlist is shown", rows > 0);
    }

    /** The visible texts and controls under a view, in layout order. */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        // trim removes the trailing space left by the last entry.
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to the id branch, so an empty Button prints as
        // its id name.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append("] ");
        } else if (v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
            // getResourceEntryName throws Resources.NotFoundException for an id that is not a
            // resource.
            sb.append('<').append(v.getResources().getResourceEntryName(v.getId())).append("> ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
