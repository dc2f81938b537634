/*
 * Models one row of a share popup and builds that popup. A row is either an installed app that
 * accepts plain-text shares (type 0) or a header card describing the video (type 1). shareVideo
 * pauses playback, hides the player controls and shows a dimmed bottom popup whose grid lists the
 * header and the apps from getShareApps. Tapping an app sends a text share with a video or match
 * link to that app, logs an analytics event and dismisses the popup after a delay. The static
 * optionspu is the shared state: it is non-null while a popup exists and is cleared on dismiss,
 * which keeps a second popup from opening over a showing one.
 */
package fr.draroria.Models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.draroria.Adapters.ShareAdapter;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.ItemOffsetDecoration;
import fr.draroria.Initializer;
import fr.draroria.R;

import java.util.ArrayList;
import java.util.List;

public class Share {

    private String appName;
    /**
     * Stores the resolved app's ApplicationInfo rather than a drawable, so both the label and the
     * icon can be loaded from it through a PackageManager.
     */
    private ApplicationInfo appIcon;
    private String appPackageName;
    private String thumbnailUri;
    private String thumbnailTitle;
    private String thumbnailSubTitle;
  /**
   * 0 marks an app row and 1 marks the header card; the grid's span lookup uses this to give an
   * app one of four columns and the header the full width.
   */
  private int type;

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {

    return type;
  }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {

        return appName;
    }

    public void setAppIcon(ApplicationInfo appIcon) {
        this.appIcon = appIcon;
    }

    public ApplicationInfo getAppIcon() {

        return appIcon;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppPackageName() {

        return appPackageName;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public String getThumbnailUri() {

        return thumbnailUri;
    }

    public void setThumbnailTitle(String thumbnailTitle) {
        this.thumbnailTitle = thumbnailTitle;
    }

    public String getThumbnailTitle() {

        return thumbnailTitle;
    }

    public void setThumbnailSubTitle(String thumbnailSubTitle) {
        this.thumbnailSubTitle = thumbnailSubTitle;
    }

    public String getThumbnailSubTitle() {

        return thumbnailSubTitle;
    }

    /**
     * The single popup shared by every shareVideo call; it is reset to null by the dismiss
     * listener.
     */
    private static PopupWindow optionspu;

    public static void shareVideo(final Context context, final Video video, int heightBox, final SimpleExoPlayer player, final DefaultControlDispatcher controlDispatcher, final PlayerView simpleExoPlayerView, final PlayerView texturePlayerView, int matchPage, boolean displayMiniPlayer) {

        // Both the header text and the link choice depend on the action, so without one the popup
        // is not shown at all.
        if (video == null || video.getAction() == null) return;

        // A popup already on screen makes this call a no-op; one that exists but is not showing is
        // dismissed before it is replaced.
        if (optionspu != null) {
            if (optionspu.isShowing()) return;

            optionspu.dismiss();
        }

        if (player != null && controlDispatcher != null) {
            // The player is paused first and the dispatcher is then given the now false
            // play-when-ready value, so both see the pause.
            player.setPlayWhenReady(false);
            controlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
        }

        if (simpleExoPlayerView != null && simpleExoPlayerView.isControllerVisible()) {
            simpleExoPlayerView.hideController();
        }

        if (texturePlayerView != null && texturePlayerView.isControllerVisible()) {
            texturePlayerView.hideController();
        }

        // Exact, case-sensitive match: only "summary" selects the match-summary texts and header
        // card.
        boolean matchSummary = video.getAction().equals("summary");
        int thisMatchPage = 0;
        // The match page is used only when the video has a non-empty match id; otherwise finalPage
        // stays 0, which selects the plain video link when sharing.
        if (video.getMatch_id() != null && !video.getMatch_id().equals("")) {
            thisMatchPage = matchPage;
        }

        final int finalPage = thisMatchPage;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int screenHeight = AppUtils.getScreenHeightWithContext(context);

        // The popup fills the screen below the box and reaches 60dp into it. For example, a 1920
        // px screen, a heightBox of 800 and dptopx(60) giving 180 yield 1300 px.
        int heightPopup = screenHeight - heightBox + AppUtils.dptopx(60, context);

        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.share_popup, null);

        TextView header = (TextView) popupView.findViewById(R.id.text_header);
        TextView subHeader = (TextView) popupView.findViewById(R.id.sub_text_header);
        if (!matchSummary) {
            header.setText("Partager la vidéo");
            if (header.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                p.setMargins(AppUtils.dptopx(15, context), AppUtils.dptopx(20, context), 0, 0);
                header.requestLayout();
            }
            subHeader.setText("");
        } else if (matchSummary) {
            header.setText("Partager le résumé");
            subHeader.setText("Pour partager un extrait, clique sur une des vidéos du match");
        }

        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;

        // Initialize a new instance of popup window
        optionspu = new PopupWindow(
                popupView,
                widthPixels,
                heightPopup,
                true
        );

        optionspu.setAnimationStyle(R.style.AnimationPopup);
        optionspu.setOutsideTouchable(true);
        optionspu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        optionspu.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    optionspu.dismiss();
                    return true;
                }

                return false;
            }
        });

        // With a navigation bar and the mini player shown, the popup is raised 48dp from the
        // bottom edge instead of sitting on it.
        if (AppUtils.hasNavBar(context.getResources()) && displayMiniPlayer) {
            optionspu.showAtLocation(popupView, Gravity.BOTTOM, 0, AppUtils.dptopx(48, context));
        } else {
            optionspu.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        }

        // Restores both players' controllers and clears optionspu, so the next shareVideo call can
        // build a fresh popup.
        optionspu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                if (simpleExoPlayerView != null) {
                    simpleExoPlayerView.showController();
                }
                if (texturePlayerView != null) {
                    texturePlayerView.showController();
                }
                optionspu = null;
            }
        });

        // Dim the window behind the popup
        View container;
        // From API 23 the popup content is wrapped one level deeper, so the view holding the
        // window's WindowManager.LayoutParams is the grandparent instead of the parent.
        if (Build.VERSION.SDK_INT > 22) {
            container = (View) optionspu.getContentView().getParent().getParent();
        } else {
            container = (View) optionspu.getContentView().getParent();
        }
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // Assigning the flags replaces the window's previous flags with FLAG_DIM_BEHIND alone, and
        // updateViewLayout applies the 0.8 dim to the window already shown.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.8f;
        wm.updateViewLayout(container, p);

        ArrayList<Share> items = getShareApps(context);

        // The header card is added only with the mini player shown and goes at index 0, so it sits
        // above the app grid at full width.
        if (displayMiniPlayer) {
            Share shareVideo = new Share();
            shareVideo.setThumbnailUri(video.getThumbnailUri().toString());
            if (!matchSummary) {
                String videoTitle = video.getAction();
                // Case-insensitive here, unlike the "summary" check: a "point" action is replaced
                // by the sport-specific name that Sport returns for the video's sport id.
                if (videoTitle.toLowerCase().equals("point")) {
                    videoTitle = Sport.getPointNameWithSportId(video.getTypeSport(), context);
                }
                // Club names appear in the title only when both clubs are set and the match id is
                // not empty; otherwise a fixed skill title is used.
                if (video.getClub1() != null && video.getClub2() != null && !video.getMatch_id().equals("")) {
                    shareVideo.setThumbnailTitle(videoTitle + " - " + video.getClub1() + " - " + video.getClub2());
                } else {
                    shareVideo.setThumbnailTitle("SKILL - Vidéo Sportclip SKILLS");
                }
                shareVideo.setThumbnailSubTitle("Capturé par " + video.getAuthorUserName() + " - " + AppUtils.getServerDateToLocaleDate(video.getDate()) + " - " + AppUtils.getServerDateToLocaleHour(video.getDate()));
            } else if (matchSummary) {
                shareVideo.setThumbnailTitle("Match " + video.getClub1() + " - " + video.getClub2() + " - Sportclip");
                shareVideo.setThumbnailSubTitle("Revis les moments forts du match");
            }
            shareVideo.setType(1);
            items.add(0, shareVideo);
        }

        final ShareAdapter adapter = new ShareAdapter(context, items, new ShareAdapter.InterfaceAdapter() {
            @Override
            public void share(final Share item) {
                String shareText;
                // finalPage 0 links to the video by node id. Otherwise it links to the match, with
                // a videoId query parameter when a node id exists. For example, match "m1" and
                // node "n5" give the match path for m1 with videoId=n5.
                if (finalPage == 0) {
                    shareText = "https://www.sportclip.example/video/" + video.getNode_id();
                } else {
                    if (video.getNode_id() != null) {
                        shareText = "https://www.sportclip.example/match/" + video.getMatch_id() + "?videoId=" + video.getNode_id();
                    } else {
                        shareText = "https://www.sportclip.example/match/" + video.getMatch_id();
                    }
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // Limiting the intent to the chosen package sends the text straight to that app,
                // with no system chooser.
                sendIntent.setPackage(item.getAppPackageName());

                // Starting the intent only when an activity resolves avoids a crash if the app has
                // gone; the analytics event below is still logged either way.
                if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(sendIntent);
                }

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "videoShared");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");

                Initializer.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SHARE, params);

                // Dismisses 1.5 seconds after the tap. The null check covers a popup the user
                // already closed, since the dismiss listener clears optionspu.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (optionspu != null) {
                            optionspu.dismiss();
                        }
                    }
                }, 1500);
            }
        });

        RecyclerView rv = popupView.findViewById(R.id.share_rv);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            // Type 0 app rows take one of the four columns and the type 1 header takes all four.
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case 1:
                        return 4;
                    default:
                        return -1;
                }
            }
        });

        rv.setLayoutManager(layoutManager);
        rv.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.item_offset));
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setAdapter(adapter);
    }

    /**
     * Builds one entry per activity that accepts a text/plain SEND, so an app with two such
     * activities appears twice. On API 23 and later MATCH_ALL asks the package manager not to
     * filter the results.
     */
    private static ArrayList<Share> getShareApps(Context context) {

        ArrayList<Share> shareApps = new ArrayList<>();
        ArrayList<Share> allOtherApps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        Intent i = new Intent(Intent.ACTION_SEND, null);
        i.setType("text/plain");

        List<ResolveInfo> resolvedInfos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resolvedInfos = packageManager.queryIntentActivities(i, PackageManager.MATCH_ALL);
        } else {
            resolvedInfos = packageManager.queryIntentActivities(i, 0);
        }

        for (ResolveInfo ri : resolvedInfos) {
            ApplicationInfo item = ri.activityInfo.applicationInfo;
            String appName = item.loadLabel(packageManager).toString();
            String appPackageName = item.packageName;

            Share shareApp = new Share();
            shareApp.setAppIcon(item);
            shareApp.setAppName(appName);
            shareApp.setAppPackageName(appPackageName);
            shareApp.setType(0);

            // Common messaging and social apps are listed first
            if (appPackageName.toLowerCase().contains("twitter") ||
                    appPackageName.toLowerCase().contains("facebook") ||
                    appPackageName.toLowerCase().contains("whatsapp") ||
                    appPackageName.toLowerCase().contains("slack") ||
                    appPackageName.toLowerCase().contains("skype") ||
                    appPackageName.toLowerCase().contains("mms") ||
                    appPackageName.toLowerCase().contains("linkedin") ||
                    appPackageName.toLowerCase().contains("mess") ||
                    appPackageName.toLowerCase().contains("sms") ||
                    appPackageName.toLowerCase().contains("mail") ||
                    appPackageName.toLowerCase().contains("snap") ||
                    appPackageName.toLowerCase().contains("insta") ||
                    appPackageName.toLowerCase().contains("gm")) {

                // Matching is by substring of the lowercased package name, so any package
                // containing "gm", "mess" or "mail" lands in this group; each group keeps the
                // query's order.
                shareApps.add(shareApp);
            } else {
                allOtherApps.add(shareApp);
            }
        }

        // Preferred apps come first and all the others follow, and shareVideo can later add a
        // header at index 0 ahead of both.
        shareApps.addAll(allOtherApps);

        return shareApps;
    }
}
