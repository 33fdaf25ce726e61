/*
 * Robolectric tests that drive DalsavelActivity through startup, key, audio, resource and finish
 * paths, reading back every call that reaches the engine from log lines under the "dalsavel" tag.
 * Most tests go through start(), which creates the data file before building the activity. The one
 * test that skips it sees the missing-data toast and error dialog. Audio objects are pulled out by
 * reflection so their shadows can report data source, volume and state.
 */
package com.dalsavel.android;

import static java.nio.charset.StandardCharsets.UTF_16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bh.alignment.android.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DalsavelActivityTest
{
    /**
     * Resolves lib/libdata.so under the parent of the files directory, the path the activity is
     * expected to open and pass to the engine.
     */
    static File dataFile()
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "lib/libdata.so");
    }

    /** Starts the activity with its game data in place, as an installed game has it. */
    static ActivityController<DalsavelActivity> start() throws Exception
    {
        // An empty file is enough here, since the tests only check that its path reaches the
        // engine.
        dataFile().getParentFile().mkdirs();
        dataFile().createNewFile();
        return Robolectric.buildActivity(DalsavelActivity.class).setup();
    }

    /** What the engine stand-in logged, one line a call. */
    static List<String> engine()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dalsavel"))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void startsTheEngineWithItsDataAndJoinsTheView() throws Exception
    {
        DalsavelActivity activity = start().get();

        // The first engine line is always the start call, which is why the other tests read from
        // index 1 onward.
        assertEquals("start " + dataFile() + " " + activity.getFilesDir() + " " + Locale.getDefault().getLanguage(),
                engine().get(0));
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        DalsavelView view = activity.findViewById(R.id.dalsavel_view);
        // A single pointer has id 0 and ACTION_DOWN is 0, so the engine gets "0 0" before the
        // coordinates 3 and 4.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0));
        assertEquals("update_touch 0 0 3 4", engine().get(1));
    }

    @Test
    public void missingDataShowsAToastThenAnErrorDialogWhoseOkRethrows()
    {
        // Built without start(), so the data file is never created.
        Robolectric.buildActivity(DalsavelActivity.class).setup();

        assertEquals("Failed to find libdata.so !!", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR", shadowOf(dialog).getTitle());
        String message = "Cannot open " + dataFile();
        // The message only has to begin with the path line; more text may follow the newline.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message + "\n"));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking OK does not throw at once; the RuntimeException surfaces when the main looper
        // is idled, wrapping a cause that carries the same message.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals(message, thrown.getCause().getMessage());
    }

    @Test
    public void backPressAndReleaseReachTheEngineAndOtherKeysDoNot() throws Exception
    {
        DalsavelActivity activity = start().get();

        // Back presses are consumed in both directions and sent to the engine, while key A is
        // neither consumed nor logged.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList("back_changed true", "back_changed false"), engine().subList(1, engine().size()));
    }

    @Test
    public void musicLoopsAtTheMasterVolumeAndFollowsTheActivity() throws Exception
    {
        ActivityController<DalsavelActivity> controller = start();
        DalsavelActivity activity = controller.get();
        // A bare name such as "menu.ogg" is expected to become a raw resource URI without its
        // extension, while an absolute path is used as given.
        DataSource menu = DataSource.toDataSource("android.resource://com.bh.alignment.android/raw/menu");
        DataSource theme = DataSource.toDataSource("/sdcard/theme.ogg");
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(menu, new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(theme, new ShadowMediaPlayer.MediaInfo());

        activity.audioPrepare(0, "menu.ogg");
        activity.audioStart(0);
        // Volume is set between the two prepares, so both players ending at 0.5 shows it applies
        // to existing and later players alike.
        activity.setVolume(0.5f);
        activity.audioPrepare(1, "/sdcard/theme.ogg");
        MediaPlayer[] slots = ReflectionHelpers.getField(activity, "players");
        // The copy keeps the players reachable after audioStop and destroy clear their slots,
        // while slots stays the live array for checking that clearing.
        MediaPlayer[] players = slots.clone();
        assertEquals(menu, shadowOf(players[0]).getDataSource());
        assertEquals(theme, shadowOf(players[1]).getDataSource());
        for (MediaPlayer player : players)
        {
            assertTrue(player.isLooping());
            assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        }

        controller.pause();
        assertEquals(State.PAUSED, shadowOf(players[0]).getState());
        controller.resume();
        // Resume starts player 1 as well, even though it was only prepared and never started
        // before the pause.
        assertEquals(State.STARTED, shadowOf(players[0]).getState());
        assertEquals(State.STARTED, shadowOf(players[1]).getState());

        activity.audioStop(0);
        assertEquals(State.END, shadowOf(players[0]).getState());
        assertNull(slots[0]);
        // Pausing and unpausing the now empty slot 0 must not throw.
        activity.audioPause(0);
        activity.audioUnpause(0);
        controller.pause().destroy();
        assertEquals(State.END, shadowOf(players[1]).getState());
        assertNull(slots[1]);
    }

    @Test
    public void soundsPlayTheirRawResourceAtTheMusicStreamVolume() throws Exception
    {
        ActivityController<DalsavelActivity> controller = start();
        DalsavelActivity activity = controller.get();
        // The expected sound volume is this level over the stream maximum of 15, so 6 gives 0.4.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);

        activity.loadSound(1, "bravo.wav");
        // A name without an extension also resolves to its raw resource.
        activity.loadSound(2, "fail");
        activity.playSound(1);
        activity.playSound(2);
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        ShadowSoundPool pool = shadowOf(soundPool);
        ShadowSoundPool.Playback bravo = pool.getResourcePlaybacks(R.raw.bravo).get(0);
        assertEquals(0.4f, bravo.leftVolume, 1e-6f);
        assertTrue(pool.wasResourcePlayed(R.raw.fail));

        controller.pause().destroy();
        // Destroying the activity releases the pool, which is read from its private state field.
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(soundPool, "mState"));
    }

    @Test
    public void resourcesAreFoundByNameAndReadWhole() throws Exception
    {
        DalsavelActivity activity = start().get();

        // Lookup works with or without the extension, and a missing name gives false rather than
        // an error.
        assertTrue(activity.resourceExists("line"));
        assertTrue(activity.resourceExists("line.ogg"));
        assertFalse(activity.resourceExists("nothing.ogg"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/o.wav")), activity.resourceDumpString("o.wav"));

        byte[] text = "\u00e9t\u00e9\r\nhiver".getBytes(UTF_16);
        // The CRLF becomes a single newline and every line, the last included, ends with one.
        assertEquals("\u00e9t\u00e9\nhiver\n", DalsavelActivity.stringOfInputStream(new ByteArrayInputStream(text), "UTF-16"));
        // An unknown encoding yields an empty string instead of an exception.
        assertEquals("", DalsavelActivity.stringOfInputStream(new ByteArrayInputStream(text), "no-such-encoding"));

        byte[] bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i % 251);
        assertArrayEquals(bytes, DalsavelActivity.bytesFrom(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void finishActivityQuits() throws Exception
    {
        DalsavelActivity activity = start().get();

        activity.finishActivity();
        // finishActivity must leave the activity in its finishing state.
        assertTrue(activity.isFinishing());
    }
}
