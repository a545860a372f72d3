/*
 * Tests the music page of AodViewpagerAdapter against TestMediaSession, a fake media session that
 * records the commands it receives. showMusicPage creates and binds page position 1 before it
 * initializes the MusicController singleton, the order the home can produce. The tests then use
 * waitFor with conditions on the page's views or the session's commands. Each test ends with
 * unBind, so the singleton does not keep a session into the next test.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import static com.miui.miplay.audio.TestMediaSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.session.PlaybackState;
import android.view.ContextThemeWrapper;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.miplay.audio.TestMediaSession;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.view.AodViewpagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The music page shows the active session and its buttons drive it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPageTest {

    /**
     * Reads which drawable resource the play button was given, through Robolectric's shadow
     * drawable, so tests can compare it with R.drawable ids.
     */
    private static int shownIcon(RecyclerView.ViewHolder page) {
        ImageView button = page.itemView.findViewById(R.id.button_start);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private RecyclerView.ViewHolder showMusicPage(Application app) {
        AodViewpagerAdapter adapter = new AodViewpagerAdapter(app);
        // A themed FrameLayout serves as the parent so inflation resolves the app theme's
        // attributes; the view type is the one for position 1.
        RecyclerView.ViewHolder page = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), adapter.getItemViewType(1));
        // the page can bind before the home inits the controller (500 ms after it is built)
        adapter.onBindViewHolder(page, 1);
        MusicController.getInstance().init(app);
        return page;
    }

    @Test
    public void musicPageShowsTitleAndButtonsDriveSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaSession session = new TestMediaSession(app, "Song B");
        RecyclerView.ViewHolder page = showMusicPage(app);
        TextView title = page.itemView.findViewById(R.id.song_title_text);
        waitFor(() -> "Song B".contentEquals(title.getText()));
        assertEquals(R.drawable.ic_button_pause, shownIcon(page));
        // the progress ring follows the playing session: 1 s in, then 3 s more played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        CircleProgressBar ring = page.itemView.findViewById(R.id.circleProgress);
        // mProgress is private, so it is read by reflection; 4000 is the 1000 + 3000 ms of the
        // comment above, taken as a lower bound.
        assertTrue((int) ReflectionHelpers.getField(ring, "mProgress") >= 4000);

        page.itemView.findViewById(R.id.switch_play_button).performClick();
        waitFor(() -> session.commands.contains("pause"));
        // The fake session changes state only when told to, and the icon switch waits on this.
        session.setState(PlaybackState.STATE_PAUSED);
        waitFor(() -> shownIcon(page) == R.drawable.ic_button_start);

        page.itemView.findViewById(R.id.switch_play_button).performClick();
        page.itemView.findViewById(R.id.button_next).performClick();
        // The command list must hold all three: the earlier pause, then play and next from these
        // two clicks.
        waitFor(() -> session.commands.containsAll(Arrays.asList("pause", "play", "next")));
        MusicController.getInstance().unBind();
    }

    @Test
    public void playingSessionTakesOverThePageAndTheOldOneNoLongerUpdatesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaSession first = new TestMediaSession(app, "Song B");
        first.setState(PlaybackState.STATE_PAUSED);
        RecyclerView.ViewHolder page = showMusicPage(app);
        TextView title = page.itemView.findViewById(R.id.song_title_text);
        waitFor(() -> "Song B".contentEquals(title.getText()));

        // A second session is created while the first is paused; the title must switch to it.
        new TestMediaSession(app, "Song C");
        waitFor(() -> "Song C".contentEquals(title.getText()));
        first.setTitle("Song B2");
        // Runs anything the first session's title change posted, so the check below sees its
        // effect if there were one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song C", title.getText().toString());
        MusicController.getInstance().unBind();
    }
}
