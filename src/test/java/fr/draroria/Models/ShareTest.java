/*
 * Robolectric tests of the player's share popup. Each test installs fake apps that accept
 * plain-text sends, plays clips through the main screen, opens the popup, taps an app and reads
 * back the intent that the tap started. shareApp runs first in each test, before any popup is
 * opened. share wraps one round of open, tap, read and close, so the second test can collect the
 * link produced for each way a clip is reached and compare all four at once.
 */
package fr.draroria.Models;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.Video.PlayerTestBase;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends PlayerTestBase {

    /** An app of the phone that takes shared text. */
    private static void shareApp(String pkg, String label) throws Exception {
        // The package needs an ApplicationInfo carrying nonLocalizedLabel, so the label text
        // passed in is available for the popup to show.
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = pkg;
        app.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(app);
        // The share activity is named after the package, e.g. "org.example.notes.Share", so each
        // fake app gets its own component.
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(share);
        // The filter accepts a default-category ACTION_SEND of "text/plain", which is the kind of
        // intent the popup's tap is asserted to start.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /** Opens the share popup the way given, taps the first app and returns the text it was sent; the popup closes. */
    private static String share(MainActivity main, Runnable open) {
        open.run();
        // The 600 ms of looper time lets the popup open before its grid is looked up among the
        // windows.
        idleFor(600);
        RecyclerView grid = (RecyclerView) inWindows(R.id.share_rv);
        // Adapter position 1 holds the first app listed; the first test shows this by tapping it
        // and getting the first-ranked app's package.
        await(() -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // getNextStartedActivity takes the intent off the queue, so each call to share sees only
        // the intent its own tap started.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // 1600 ms outlasts the 1.5 s close delay, so the popup must be gone by the next check.
        idleFor(1600);
        assertTrue(windows().stream().noneMatch(w -> w.findViewById(R.id.share_rv) != null));
        return sent.getPackage() + " " + sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void thePlayerSharesAClipThroughTheChosenAppWithItsPreviewCard() throws Exception {
        // The apps are installed in the opposite order to the one asserted below, so the ordering
        // must come from the popup itself and not from the order of installation.
        shareApp("org.example.notes", "Notes");
        shareApp("com.whatsapp", "WhatsApp");
        String pseudo = signIn();
        uploadClip(pseudo, match(), "point");
        MainActivity main = main();
        play(main, accountList(main, 0, 1), 0);
        // More than 6 videos must be loaded before the next-video button is pressed.
        await(() -> main.bottomFragmentVideo.videos.size() > 6);
        main.topFragmentVideo.simpleExoPlayerView.findViewById(R.id.exo_nextVid).performClick();
        // The clip is read after the move to the next video, so the expected link uses the video
        // actually playing.
        Video clip = main.getCurrentVideo();
        main.topFragmentVideo.simpleExoPlayerView.findViewById(R.id.exo_share).performClick();
        idleFor(600);
        // Opening the share popup must pause the player.
        assertFalse(main.topFragmentVideo.player.getPlayWhenReady());
        RecyclerView grid = (RecyclerView) inWindows(R.id.share_rv);
        // Waiting for position 2 means both fake apps have been laid out before the window texts
        // are read.
        await(() -> grid.findViewHolderForAdapterPosition(2) != null);
        List<String> texts = windowTexts();
        assertTrue(texts.contains("Partager la vidéo"));
        // the card: the sport's name for a point, the clubs, the author
        assertTrue(texts.contains("But - US Saint-Aubin - FC Val de Brenne"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Capturé par " + pseudo + " - ")));
        // the messaging apps first, each with its icon
        assertEquals(Arrays.asList("WhatsApp", "Notes"), texts.subList(texts.indexOf("WhatsApp"), texts.indexOf("WhatsApp") + 2));
        // The icon is loaded asynchronously, so the test waits for its drawable before tapping.
        ImageView icon = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.app_icon);
        await(() -> icon.getDrawable() != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertEquals("https://www.sportclip.example/match/" + clip.getMatch_id() + "?videoId=" + clip.getNode_id(),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // logged to Firebase Analytics (nothing of it is seen here); the popup closes 1.5 s later
        idleFor(1600);
        assertTrue(windows().stream().noneMatch(w -> w.findViewById(R.id.share_rv) != null));
    }

    @Test
    public void theLinkIsTheVideoPageOrTheMatchPageByTheWayTheClipWasOpened() throws Exception {
        shareApp("com.whatsapp", "WhatsApp");
        String pseudo = signIn();
        // The "wow" clip belongs to the match and the "fail" clip is freemode, with an empty match
        // id.
        uploadClip(pseudo, match(), "wow");
        uploadClip(pseudo, "", "fail");
        MainActivity main = main();
        List<String> links = new ArrayList<>();
        // an own match (mode 2): its summary, then a clip of it from its row
        play(main, accountList(main, 0, 1), 0);
        await(() -> main.bottomFragmentVideo.videos.size() > 6);
        // The node id of the match summary that plays first is the videoId expected in the first
        // link.
        String summary = main.getCurrentVideo().getNode_id();
        links.add(share(main, () -> main.findViewById(R.id.share_video_layout).performClick()));
        // The row chosen is the first one whose type is 19; its video, read on the next line, is
        // the clip whose link is checked.
        links.add(share(main, () -> rowMenu(main, types(main).indexOf(19), "Partager")));
        Video clip = main.bottomFragmentVideo.videos.get(types(main).indexOf(19));
        // the same clip among the trends (mode 0)
        main.onBackPressed();
        play(main, accountList(main, 3, 1), 0);
        links.add(share(main, () -> main.findViewById(R.id.share_video_layout).performClick()));
        // a private clip (mode 3)
        listLoaded(main);
        main.onBackPressed();
        Video own = play(main, accountList(main, 1, 1), 0);
        links.add(share(main, () -> main.findViewById(R.id.share_video_layout).performClick()));
        // The prefix carries the package and the space added by share, so each expected entry
        // equals share's whole return value.
        String site = "com.whatsapp https://www.sportclip.example/";
        assertEquals(Arrays.asList(
                site + "match/" + clip.getMatch_id() + "?videoId=" + summary,
                site + "match/" + clip.getMatch_id() + "?videoId=" + clip.getNode_id(),
                site + "video/" + clip.getNode_id(),
                site + "video/" + own.getNode_id()), links);
    }
}
