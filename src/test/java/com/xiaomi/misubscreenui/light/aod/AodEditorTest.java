/*
 * Exercises the clock editor AodSettingsActivity together with the home activity it redraws. Tests
 * build both through Robolectric controllers and click through tabs and lists. They then check
 * what CategoryPrefs stores (a category-name key plus a JSON string per category) and what the
 * home activity's AodContainerView shows. Work the editor hands to BackgroundThread is awaited by
 * posting a latch behind it and then idling the main looper. The image tests also write files
 * through BitmapUtils.saveBitmapFile into the cache directory named by OnelineCategoryInfo. Every
 * test that builds activities destroys them in a finally block.
 */
package com.xiaomi.misubscreenui.light.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenMainActivity;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.LinearTimeCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableData;
import com.xiaomi.misubscreenui.light.aod.util.CategoryPrefs;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.view.ClipZoomImageView;
import com.xiaomi.misubscreenui.light.aod.view.HorizontalClockView;
import com.xiaomi.misubscreenui.light.aod.view.VerticalClockView;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AodEditorTest {
    /**
     * Application context used for preference reads and writes and for the image cache directory.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void applyingAnotherClockPresetStoresItAndRedrawsTheRearScreen() throws Exception {
        // The home activity is set up first, so its rear-screen container exists to be redrawn
        // when the editor applies a style.
        ActivityController<SubScreenMainActivity> home = Robolectric.buildActivity(SubScreenMainActivity.class).setup();
        // the rear screen has settled (its music page connects half a second after it starts)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<AodSettingsActivity> editor = Robolectric.buildActivity(AodSettingsActivity.class).setup();
        try {
            idle();
            AodSettingsActivity activity = editor.get();
            RecyclerView presets = activity.findViewById(R.id.clock_panel_select_view);
            // Exactly two presets are expected; the choice below relies on positions 0 and 1.
            assertEquals(2, presets.getAdapter().getItemCount());
            // preset 0 is vertical, 1 horizontal: pick the one that is not stored
            boolean wantVertical = !isStoredVertical();
            // Picking whichever orientation is not stored guarantees that Apply makes a real
            // change to check.
            presets.findViewHolderForAdapterPosition(wantVertical ? 0 : 1).itemView.performClick();
            idle();

            activity.findViewById(R.id.style_select_apply_btn).performClick();
            // Apply does its storing off the main thread; this waits for it and then lets the home
            // redraw.
            drainBackgroundThread();

            // The category-name key says which category is current; that category's own key holds
            // its JSON.
            assertEquals(CategoryConstants.CATEGORY_LINEAR_TIMETEXT,
                    CategoryPrefs.getString(mContext, AODSettings.AOD_CATEGORY_NAME, null));
            JsonObject json = JsonParser.parseString(CategoryPrefs.getString(mContext,
                    CategoryConstants.CATEGORY_LINEAR_TIMETEXT, null)).getAsJsonObject();
            assertEquals(wantVertical, json.get("is_vertical").getAsBoolean());
            assertEquals(0, json.get("aod_current_fragment").getAsInt());

            // Searches the home window's view tree; only the first container found is checked.
            AodContainerView clock = findContainers(home.get().getWindow().getDecorView()).get(0);
            assertTrue(clock.mStyleInfo instanceof LinearTimeCategoryInfo);
            assertEquals(wantVertical, ((LinearTimeCategoryInfo) clock.mStyleInfo).isVertical());
            View face = clock.findViewById(R.id.clock);
            assertTrue(wantVertical ? face instanceof VerticalClockView : face instanceof HorizontalClockView);
        } finally {
            // In finally, so a failing assertion still takes both activities through pause, stop
            // and destroy.
            editor.pause().stop().destroy();
            home.pause().stop().destroy();
        }
    }

    @Test
    public void emptySignatureKeepsApplyDisabled() {
        ActivityController<AodSettingsActivity> editor = Robolectric.buildActivity(AodSettingsActivity.class).setup();
        try {
            AodSettingsActivity activity = editor.get();
            activity.findViewById(R.id.tab_signature).performClick();
            idle();
            TextView apply = activity.findViewById(R.id.style_select_apply_btn);
            EditText input = activity.findViewById(R.id.input_et);
            // The tab's selected state confirms the click switched to the signature page.
            assertTrue(activity.findViewById(R.id.tab_signature).isSelected());

            // Empty text leaves Apply disabled and any nonempty text such as "Hi" enables it; each
            // idle runs whatever the change posts before the button is read.
            input.setText("");
            idle();
            assertFalse(apply.isEnabled());
            input.setText("Hi");
            idle();
            assertTrue(apply.isEnabled());
        } finally {
            editor.pause().stop().destroy();
        }
    }

    @Test
    public void storedStylesReadBackThroughTheCategoryGson() {
        // the default JSON, which has no type field: a vertical clock
        CategoryPrefs.putString(mContext, AODSettings.AOD_CATEGORY_NAME, "");
        CategoryPrefs.putString(mContext, CategoryConstants.CATEGORY_LINEAR_TIMETEXT, CategoryConstants.DEFAULT_PARAM);
        StyleInfo info = AODSettings.getClockStyleInfo(mContext);
        assertTrue(((LinearTimeCategoryInfo) info).isVertical());
        assertEquals(CategoryConstants.CATEGORY_LINEAR_TIMETEXT, info.getName());

        // an image style, a category the factory registers no subtype for
        CategoryPrefs.putString(mContext, AODSettings.AOD_CATEGORY_NAME, CategoryConstants.CATEGORY_ONELINE);
        // The bg and pic_uri fields must come back unchanged through getClockBgName and
        // getUriString.
        CategoryPrefs.putString(mContext, CategoryConstants.CATEGORY_ONELINE,
                "{\"name\":\"oneline\",\"bg\":\"ghost\",\"pic_uri\":\"/x/baked_file_a.png\"}");
        info = AODSettings.getClockStyleInfo(mContext);
        assertTrue(info instanceof OnelineCategoryInfo);
        assertEquals("oneline", info.getName());
        assertEquals("ghost", info.getClockBgName());
        assertEquals("/x/baked_file_a.png", ((OnelineCategoryInfo) info).getUriString());
    }

    @Test
    public void savedCropComesFirstInTheImageList() {
        // A 4×8 bitmap is enough, since only file names, locations and order are checked.
        Bitmap bitmap = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
        // saveBitmapFile returns the path it wrote: a baked_file_ name in the image cache
        // directory, as the asserts below check.
        File older = new File(BitmapUtils.saveBitmapFile(bitmap, "/sdcard/DCIM/a.jpg"));
        // Backdating by 60 s gives the two files a definite order by modification time.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        String newer = BitmapUtils.saveBitmapFile(bitmap, "/sdcard/DCIM/b.jpg");

        assertEquals(OnelineCategoryInfo.getImageCacheDir(mContext), older.getParent());
        assertTrue(older.getName().startsWith("baked_file_"));
        assertNotEquals(older.getPath(), newer);
        // Index 0 is the album tile, so the newest saved file is at 1 and the older one at 2.
        List<DrawableData> list = AodDrawables.getDrawableListByCateName();
        assertEquals(newer, list.get(1).getUrl());
        assertEquals(older.getPath(), list.get(2).getUrl());
    }

    @Test
    public void pickedImageIsCopiedAndItsCropAppliedAsTheBackground() throws Exception {
        // Writes a real 40×80 PNG to external storage, so the pick result points at a readable
        // image.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/p.png");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<SubScreenMainActivity> home = Robolectric.buildActivity(SubScreenMainActivity.class).setup();
        // The same one-second settle as in the first test, before the editor opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<AodSettingsActivity> editor = Robolectric.buildActivity(AodSettingsActivity.class).setup();
        try {
            AodSettingsActivity activity = editor.get();
            RecyclerView images = openImageTab(activity);
            // Position 0 is the album tile; clicking it starts a pick activity for result, which
            // the test captures and answers with a file URI.
            images.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            idle();

            String cacheDir = OnelineCategoryInfo.getImageCacheDir(mContext);
            // The picked file is copied into the cache directory under baked_file_ plus its own
            // name.
            assertTrue(new File(cacheDir, "baked_file_p.png").exists());
            ClipZoomImageView bg = activity.findViewById(R.id.aod_bg);
            // Loading runs asynchronously, so this waits up to 100 × 20 ms, about 2 s, idling
            // until a drawable appears.
            for (int i = 0; i < 100 && bg.getDrawable() == null; i++) {
                idle();
                Thread.sleep(20);
            }
            long t = SystemClock.uptimeMillis();
            // A drag from (10,10) to (30,40) moves the image, which isChange then reports.
            bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 40, 0));
            bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 40, 0));
            assertTrue(bg.isChange());

            activity.findViewById(R.id.style_select_apply_btn).performClick();
            // a quick tap on a tile while the list reloads after Apply is dropped
            images.getChildAt(1).performClick();
            // Waits for Apply's background work; the tile tap above must not have changed the
            // stored result.
            drainBackgroundThread();

            assertEquals(CategoryConstants.CATEGORY_ONELINE,
                    CategoryPrefs.getString(mContext, AODSettings.AOD_CATEGORY_NAME, null));
            String crop = JsonParser.parseString(CategoryPrefs.getString(mContext,
                    CategoryConstants.CATEGORY_ONELINE, null)).getAsJsonObject().get("pic_uri").getAsString();
            // The crop is saved as cacheDir/baked_file_p_ plus a suffix; the message argument
            // prints the actual path on failure.
            assertTrue(crop, crop.startsWith(cacheDir + "/baked_file_p_"));
            assertTrue(new File(crop).exists());

            // the rear screen shows the crop behind its clock
            View shown = findContainers(home.get().getWindow().getDecorView()).get(0);
            ImageView homeBg = shown.findViewById(R.id.aod_bg);
            // The same bounded wait, this time for the home activity's background view.
            for (int i = 0; i < 100 && homeBg.getDrawable() == null; i++) {
                idle();
                Thread.sleep(20);
            }
            // A nonzero size shows the background was laid out, not only given a drawable.
            assertTrue(homeBg.getWidth() > 0 && homeBg.getHeight() > 0);
            assertNotNull(homeBg.getDrawable());
        } finally {
            editor.pause().stop().destroy();
            home.pause().stop().destroy();
        }
    }

    @Test
    public void deletingAnotherPickedImageKeepsTheCurrentOne() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
        File current = new File(BitmapUtils.saveBitmapFile(bitmap, "/sdcard/DCIM/c.jpg"));
        // Backdated so that the other file is newer and sits at position 1 in the list.
        current.setLastModified(System.currentTimeMillis() - 60_000);
        File other = new File(BitmapUtils.saveBitmapFile(bitmap, "/sdcard/DCIM/d.jpg"));
        // Makes current the stored oneline image, both as bg and as pic_uri.
        CategoryPrefs.putString(mContext, CategoryConstants.CATEGORY_ONELINE, "{\"name\":\"oneline\",\"bg\":\""
                + current.getName() + "\",\"pic_uri\":\"" + current.getPath() + "\"}");
        ActivityController<AodSettingsActivity> editor = Robolectric.buildActivity(AodSettingsActivity.class).setup();
        try {
            AodSettingsActivity activity = editor.get();
            RecyclerView images = openImageTab(activity);
            // the newer file comes first, after the album tile
            images.findViewHolderForAdapterPosition(1).itemView.performLongClick();
            drainBackgroundThread();

            assertFalse(other.exists());
            JsonObject json = JsonParser.parseString(CategoryPrefs.getString(mContext,
                    CategoryConstants.CATEGORY_ONELINE, null)).getAsJsonObject();
            assertEquals(current.getName(), json.get("bg").getAsString());
            // The has check turns a missing pic_uri into a failed comparison with null rather than
            // an exception.
            assertEquals(current.getPath(), json.has("pic_uri") ? json.get("pic_uri").getAsString() : null);
        } finally {
            editor.pause().stop().destroy();
        }
    }

    @Test
    public void imagePickedFromDownloadsByDocumentIdLeavesTheEditorRunning() {
        // the host's downloads documents provider, as a phone has it
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registering a resolver entry for the documents-provider interface makes isDocumentUri
        // accept this authority; the assert below confirms the setup took effect.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // No content is registered behind this URI in the test.
        Uri doc = DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:42");
        assertTrue(DocumentsContract.isDocumentUri(mContext, doc));
        ActivityController<AodSettingsActivity> editor = Robolectric.buildActivity(AodSettingsActivity.class).setup();
        try {
            AodSettingsActivity activity = editor.get();
            RecyclerView images = openImageTab(activity);
            images.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
            idle();
            // Handling this result must not finish the editor.
            assertFalse(activity.isFinishing());
        } finally {
            editor.pause().stop().destroy();
        }
    }

    /**
     * Switches to the image tab and idles so the list lays out its holders;
     * findViewHolderForAdapterPosition returns only laid-out ones.
     */
    private static RecyclerView openImageTab(AodSettingsActivity activity) {
        activity.findViewById(R.id.tab_image).performClick();
        idle();
        return activity.findViewById(R.id.bg_select_view);
    }

    /**
     * False when no linear time style is stored, so the first test then picks the vertical preset.
     */
    private boolean isStoredVertical() {
        StyleInfo info = AODSettings.getClockStyleInfo(mContext);
        return info instanceof LinearTimeCategoryInfo && ((LinearTimeCategoryInfo) info).isVertical();
    }

    /**
     * Posts a countdown behind any queued work, so its release shows that earlier posts have run
     * if the thread runs them in order. Fails unless this happens within 5 s, then idles the main
     * looper for results posted back.
     */
    private static void drainBackgroundThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundThread.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
    }

    private static void idle() {
        // a little clock time too, so posted layout passes and frames run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Depth-first search in child order; a container's own children are not searched, so nested
     * containers are not returned.
     */
    private static List<AodContainerView> findContainers(View view) {
        List<AodContainerView> found = new ArrayList<>();
        if (view instanceof AodContainerView) {
            found.add((AodContainerView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findContainers(group.getChildAt(i)));
            }
        }
        return found;
    }
}
