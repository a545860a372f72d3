package com.xiaomi.misubscreenui.light.widget.music;

import static com.miui.miplay.audio.TestMediaSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.session.PlaybackState;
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

import java.util.Arrays;

/** J17: the music page shows the active session and its buttons drive it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPageTest {

    private static int shownIcon(RecyclerView.ViewHolder page) {
        ImageView button = page.itemView.findViewById(R.id.button_start);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void musicPageShowsTitleAndButtonsDriveSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaSession session = new TestMediaSession(app, "Song B");
        MusicController.getInstance().init(app);

        AodViewpagerAdapter adapter = new AodViewpagerAdapter(app);
        RecyclerView.ViewHolder page = adapter.onCreateViewHolder(new FrameLayout(app), adapter.getItemViewType(1));
        adapter.onBindViewHolder(page, 1);
        TextView title = page.itemView.findViewById(R.id.song_title_text);
        waitFor(() -> "Song B".contentEquals(title.getText()));
        assertEquals(R.drawable.ic_button_pause, shownIcon(page));

        page.itemView.findViewById(R.id.switch_play_button).performClick();
        waitFor(() -> session.commands.contains("pause"));
        session.setState(PlaybackState.STATE_PAUSED);
        waitFor(() -> shownIcon(page) == R.drawable.ic_button_start);

        page.itemView.findViewById(R.id.switch_play_button).performClick();
        page.itemView.findViewById(R.id.button_next).performClick();
        waitFor(() -> session.commands.containsAll(Arrays.asList("pause", "play", "next")));
        MusicController.getInstance().unBind();
    }
}
