/*
 * Launches AudioplayerActivity under Robolectric and runs its services through ServiceRunner until
 * the grid's adapter has items. It then draws the decor view into a bitmap, writes it as
 * target/screen.png and prints the track and column counts. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches AudioplayerActivity under Robolectric, runs the
 * services it starts until its grid shows the playlist, and writes a PNG of the screen to
 * target/screen.png. Excluded from the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The condition finds the grid again each round, and waits for its adapter to hold items
        // rather than only for the view to exist.
        new ServiceRunner().runUntil(() -> {
            RecyclerView grid = findGrid(root);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        }, 30000);
        // A final idle lets the last layout pass run before the root's size is read for the
        // bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView grid = findGrid(root);
        // The cast requires the grid's layout manager to be a ColumnGridLayoutManager.
        System.out.println("AudioplayerActivity shows " + grid.getAdapter().getItemCount() + " tracks in "
                + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns; screen written to target/screen.png");
    }

    /**
     * Depth-first search from the decor view that returns the first RecyclerView found, or null if
     * there is none.
     */
    private static RecyclerView findGrid(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null)
                    return grid;
            }
        return null;
    }
}
