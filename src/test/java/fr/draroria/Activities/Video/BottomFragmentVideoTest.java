package fr.draroria.Activities.Video;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.exoplayer2.Player;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BottomFragmentVideoTest extends PlayerTestBase {

    /** An author (made once for the run) with a match of five clips and two private clips. */
    static String author;

    static void fixture() throws Exception {
        if (author != null) return;
        String pseudo = signIn();
        String match = match();
        for (String action : new String[]{"point", "wow", "fail", "wow", "point"}) uploadClip(pseudo, match, action);
        uploadClip(pseudo, "", "wow");
        uploadClip(pseudo, "", "fail");
        author = pseudo;
    }

    private static String playing(MainActivity main) {
        return main.topFragmentVideo.player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static String row(MainActivity main, int i) {
        return main.bottomFragmentVideo.videos.get(i).getUri().toString();
    }

    /** The next or previous button, then the player's time to take the video in. */
    private static void step(MainActivity main, int button) {
        main.topFragmentVideo.simpleExoPlayerView.findViewById(button).performClick();
        idleFor(400);
    }

    @Test
    public void aMatchPlaysItsSummaryWithItsExtractsAndMoreSuggestionsOnScroll() throws Exception {
        fixture();
        signInAs(author);
        MainActivity main = main();
        ShadowLog.clear();
        Video summary = play(main, accountList(main, 0, 1), 0);
        BottomFragmentVideo bottom = main.bottomFragmentVideo;
        await(() -> bottom.videos.size() == 14);
        // banner, summaries, extracts (four, then "Plus d'actions (1)"), suggestions
        assertEquals(Arrays.asList(14, 13, 6, 8, 15, 5, 5, 5, 2, 10, 0, 0, 0, 0), types(main));
        assertEquals("summary", summary.getAction());
        assertTrue(playing(main).endsWith("/" + author + "/summary.m3u8"));
        assertEquals(2, bottom.selectedPosition);
        RecyclerView list = main.findViewById(R.id.recycler_videoFrag);
        list.scrollToPosition(8);
        await(() -> list.findViewHolderForAdapterPosition(8) != null);
        assertTrue(texts(list.findViewHolderForAdapterPosition(8).itemView).contains("Plus d'actions (1)"));
        // the stream tagger opened a session for the match's stream (five clips of two seconds), stopped at its end
        List<ShadowLog.LogItem> estat = ShadowLog.getLogsForTag("Estat");
        assertTrue(estat.get(estat.size() - 1).msg.endsWith(playing(main) + " 10 s"));
        await(() -> main.topFragmentVideo.player.getPlaybackState() == Player.STATE_ENDED);
        assertTrue(ShadowLog.getLogsForTag("Estat").get(estat.size()).msg.startsWith("STOP at "));
        // "Plus d'actions" shows the last clip and the end of the match
        tap(list, 8);
        assertEquals(Arrays.asList(15, 5, 5, 5, 16, 18, 10), types(main).subList(4, 11));
        // scrolling to the end brings the next page of suggestions
        list.scrollToPosition(14);
        await(() -> bottom.videos.size() > 15 && bottom.videos.get(bottom.videos.size() - 1).getType() == 0);
        // the public view of the match (mode 1): its summary tapped under one of its clips
        main.onBackPressed();
        play(main, accountList(main, 3, 5), 0);
        await(() -> types(main).contains(6));
        tap(list, types(main).indexOf(6));
        await(() -> main.topFragmentVideo.currentMode == 1 && bottom.videos.size() == 14);
        assertEquals(Arrays.asList(14, 13, 6, 8, 15, 5, 5, 5, 2, 10, 0, 0, 0, 0), types(main));
        assertEquals(summary.getUri().toString(), playing(main));
        assertEquals(2, bottom.selectedPosition);
    }

    @Test
    public void previousAndNextFollowTheListInEachMode() throws Exception {
        fixture();
        signInAs(author);
        MainActivity main = main();
        View prev = main.findViewById(R.id.exo_prevVid);
        // mode 2 (own match): through the extracts, opening "Plus d'actions" on the way
        play(main, accountList(main, 0, 1), 0);
        await(() -> main.bottomFragmentVideo.videos.size() == 14);
        assertEquals(View.GONE, prev.getVisibility());
        for (int i = 4; i <= 7; i++) {
            step(main, R.id.exo_nextVid);
            assertEquals(row(main, i), playing(main));
        }
        assertEquals(View.VISIBLE, prev.getVisibility());
        step(main, R.id.exo_nextVid);
        assertEquals(Arrays.asList(15, 5, 5, 5, 16, 18, 10), types(main).subList(4, 11));
        assertEquals(row(main, 8), playing(main));
        step(main, R.id.exo_prevVid);
        assertEquals(row(main, 7), playing(main));
        // after the match's end comes the first suggestion, in mode 0
        String suggestion = row(main, 11);
        step(main, R.id.exo_nextVid);
        step(main, R.id.exo_nextVid);
        assertEquals(suggestion, playing(main));
        assertEquals(0, main.topFragmentVideo.currentMode);
        // mode 0: next plays the list's first suggestion, previous goes back through the history
        await(() -> main.bottomFragmentVideo.videos.size() > 3 && main.bottomFragmentVideo.videos.get(1).getType() == 10);
        String next = row(main, 2);
        step(main, R.id.exo_nextVid);
        assertEquals(next, playing(main));
        step(main, R.id.exo_prevVid);
        assertEquals(suggestion, playing(main));
        assertEquals(View.GONE, prev.getVisibility());
        listLoaded(main);
        // mode 3 (private clips): the rows in turn
        main.onBackPressed();
        Video first = play(main, accountList(main, 1, 2), 0);
        await(() -> main.bottomFragmentVideo.videos.size() == 4);
        step(main, R.id.exo_nextVid);
        assertEquals(row(main, 3), playing(main));
        assertEquals(3, main.bottomFragmentVideo.selectedPosition);
        step(main, R.id.exo_prevVid);
        assertEquals(first.getUri().toString(), playing(main));
    }

    /** Picks a reason in the report dialog on screen (SIGNALER waits for one), then sends it. */
    private static void report(int reason) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        RecyclerView reasons = views(dialog.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertEquals(7, reasons.getAdapter().getItemCount());
        reasons.scrollToPosition(reason);
        await(() -> reasons.findViewHolderForAdapterPosition(reason) != null);
        reasons.findViewHolderForAdapterPosition(reason).itemView.performClick();
        ShadowToast.reset();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        await(() -> !sending.isShowing());
    }

    /**
     * The media store of the phones the app was made for (before scoped storage), which takes a file by its path;
     * Robolectric's models today's, which refuses it.
     */
    public static class PathMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the system's permission screen that the app opened. */
    private static void answerPermission(MainActivity main, boolean allow) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        if (allow) shadowOf(main.getApplication()).grantPermissions(names);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idleFor(0);
    }

    /** Confirms the deletion dialog on screen; the server answers before the dialog's 1.5 s are up. */
    private static void confirmDeletion(BooleanSupplier answered) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Button b : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals("Supprimer")) b.performClick();
        }
        waitFor(answered);
        idleFor(1600);
    }

    @Test
    public void aProposalAndAFavouriteAreKeptByTheServerAcrossAReinstall() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, match(), "point");
        MainActivity main = main();
        play(main, accountList(main, 0, 1), 0);
        await(() -> main.bottomFragmentVideo.videos.size() > 6);
        View like = main.findViewById(R.id.like_video_layout);
        TextView likeText = main.findViewById(R.id.like_video_text);
        // a match summary cannot be proposed, its clip can
        assertEquals(View.GONE, like.getVisibility());
        step(main, R.id.exo_nextVid);
        Video clip = main.getCurrentVideo();
        assertEquals(View.VISIBLE, like.getVisibility());
        assertEquals("Proposer", likeText.getText().toString());
        like.performClick();
        assertEquals("Vidéo envoyée !", likeText.getText().toString());
        await(like::isClickable);
        assertEquals("Vidéo proposée au #TopAction !", toast());
        assertTrue(AppSharedPreference.retreiveLikeUser(context()).contains(clip.getNode_id()));
        // once proposed, a second tap sends nothing
        like.performClick();
        await(like::isClickable);
        assertEquals("1", served(clip.getNode_id()).getLikeCount());
        // the owner's menu adds it to the favourites
        click(main, R.id.more_video_layout);
        assertEquals(Arrays.asList("Ajouter aux favoris", "Supprimer"), menuTitles());
        menu("Ajouter aux favoris");
        assertEquals("Vidéo ajoutée aux favoris !", toast());
        await(() -> AppSharedPreference.retreiveFavUser(context()).contains(clip.getNode_id()));
        // a new install: nothing stored, the server gives both back
        AppSharedPreference.getSharedPreferences(context()).edit().clear().commit();
        signInAs(pseudo);
        MainActivity again = main();
        assertEquals(clip.getNode_id(), play(again, accountList(again, 4, 1), 0).getNode_id());
        assertEquals("Vidéo envoyée !", ((TextView) again.findViewById(R.id.like_video_text)).getText().toString());
        click(again, R.id.more_video_layout);
        assertEquals(Arrays.asList("Retirer des favoris", "Signaler"), menuTitles());
        menu("Retirer des favoris");
        assertEquals("Vidéo retirée des favoris !", toast());
        await(() -> !AppSharedPreference.retreiveFavUser(context()).contains(clip.getNode_id()));
    }

    @Test
    public void reportingAsksAReasonFromThePlayerTheBarOrARowAndStopsAtTheDailyLimit() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, match(), "fail");
        MainActivity main = main();
        play(main, accountList(main, 3, 1), 0);
        // the player's more sheet: the report sent, the player steps back to the mini player
        click(main, R.id.exo_more);
        inWindows(R.id.exo_report).performClick();
        assertFalse(main.topFragmentVideo.player.getPlayWhenReady());
        report(0);
        await(main.videoDragView::isMinimize);
        click(main, R.id.ivExpand);
        // the bar's menu
        click(main, R.id.more_video_layout);
        menu("Signaler");
        report(1);
        assertEquals("vidéo signalée", toast());
        // the clip's row in the list below
        await(() -> types(main).contains(15));
        rowMenu(main, types(main).indexOf(15), "Signaler");
        report(6);
        assertEquals("vidéo signalée", toast());
        // a fourth report the same day is refused
        click(main, R.id.more_video_layout);
        menu("Signaler");
        report(2);
        assertEquals("Limite de signalement atteinte, veuillez contacter le support", toast());
    }

    @Test
    public void deletingRemovesAnUploadedClipFromTheServerAndALocalOneFromThePhone() throws Exception {
        String pseudo = signIn();
        // only on Wi-Fi, so the clip filmed on the phone stays local
        AppSharedPreference.setUploadwifi(context(), true);
        uploadClip(pseudo, "", "fail");
        File local = new File(User.getPrivateVideoFolder(context()), "-1~" + System.currentTimeMillis() + "~wow~" + pseudo + "~football.mp4");
        local.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-t", "1", "-pix_fmt", "yuv420p", local.getPath()).inheritIO().start().waitFor());
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        MainActivity main = main();
        Video uploaded = play(main, accountList(main, 1, 2), 1);
        await(() -> main.bottomFragmentVideo.videos.size() == 4);
        assertEquals(Arrays.asList(17, 4, 12, 11), types(main));
        // the bar's menu deletes the playing clip on the server; the local one plays next
        click(main, R.id.more_video_layout);
        menu("Supprimer");
        confirmDeletion(() -> main.bottomFragmentVideo.videos.size() == 3);
        await(() -> main.getCurrentVideo().isLocal());
        assertEquals(Arrays.asList(25, 4, 12), types(main));
        assertEquals(Uri.fromFile(local), main.topFragmentVideo.player.getCurrentMediaItem().playbackProperties.uri);
        assertNull(served(uploaded.getNode_id()));
        // the local clip's row deletes the file; nothing is left, the player closes, the list is empty
        rowMenu(main, 2, "Supprimer");
        confirmDeletion(() -> !local.exists());
        await(main.videoDragView::isClose);
        assertFalse(local.exists());
        await(() -> texts(main.findViewById(R.id.ac_viewpager)).stream().anyMatch(t -> t.contains("aucun SKILL")));
    }

    @Test
    public void anOwnClipIsDownloadedIntoTheMoviesFolderOnceWritingIsAllowed() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, match(), "wow");
        MainActivity main = main();
        play(main, accountList(main, 0, 1), 0);
        View download = main.findViewById(R.id.download_video_layout);
        // not for the summary, for the clip
        assertEquals(View.GONE, download.getVisibility());
        await(() -> main.bottomFragmentVideo.videos.size() > 6);
        step(main, R.id.exo_nextVid);
        Video clip = main.getCurrentVideo();
        assertEquals(View.VISIBLE, download.getVisibility());
        PathMediaStore gallery = new PathMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        // the permission is asked first: refused, then given
        download.performClick();
        answerPermission(main, false);
        assertEquals("Permissions manquantes, vérifiez vos paramètres", toast());
        download.performClick();
        answerPermission(main, true);
        // step by step, to see the progress notification before it is taken down at the end
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        int progress = 0;
        long end = System.currentTimeMillis() + 20000;
        while (!"Vidéo téléchargée !".equals(toast()) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            for (StatusBarNotification n : notifications.getActiveNotifications()) {
                if ("Téléchargement de ta vidéo...".equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                    progress = Math.max(progress, n.getNotification().extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }
        assertTrue(progress > 10);
        assertEquals(0, notifications.getActiveNotifications().length);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Rematch Video/" + pseudo + "-" + clip.getNode_id() + ".mp4");
        assertEquals(new URL(clip.getUrlS3()).openConnection().getContentLengthLong(), file.length());
        assertEquals(file.getPath(), gallery.rows.get(0).getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", gallery.rows.get(0).getAsString(MediaStore.Video.Media.MIME_TYPE));
    }
}
