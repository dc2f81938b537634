/*
 * Lists "Auto" and each handled format of the first video renderer that has track groups, then
 * turns the choice into a selection override on the DefaultTrackSelector. The selector and
 * listener come only from createForTrackSelector and are not saved, so a dialog recreated by the
 * system closes itself. willHaveContent tells callers whether a list can be built at all. Every
 * dismissal is forwarded to the listener.
 */
package fr.draroria.Extensions.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;

/**
 * Video quality picker: "Auto" (adaptive) then each playable format of the video renderer's
 * track groups. The choice becomes a selection override on the track selector.
 */
public class TrackSelectionDialog extends DialogFragment {

    /**
     * Null after the system recreates the dialog.
     */
    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener onDismissListener;

    /** True when the selector has mapped tracks for a video renderer. */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        // There is no mapped info until the selector has chosen tracks for a source.
        MappingTrackSelector.MappedTrackInfo info = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        return info != null && getVideoRenderer(info) != C.INDEX_UNSET;
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    /**
     * Returns the first video renderer with at least one group, or INDEX_UNSET if there is none.
     */
    private static int getVideoRenderer(MappingTrackSelector.MappedTrackInfo info) {
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == C.TRACK_TYPE_VIDEO && info.getTrackGroups(i).length > 0)
                return i;
        }
        return C.INDEX_UNSET;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has lost its selector: it closes, and the player's quality
        // button opens a new one.
        if (trackSelector == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Assumes willHaveContent held, since otherwise renderer would be INDEX_UNSET.
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        final int renderer = getVideoRenderer(info);
        final TrackGroupArray groups = info.getTrackGroups(renderer);
        // Null while the selection is adaptive, which is the Auto row.
        DefaultTrackSelector.SelectionOverride current = trackSelector.getParameters().getSelectionOverride(renderer, groups);

        // Each choice after "Auto" is {group index, track index}
        final ArrayList<int[]> tracks = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Auto");
        // Row to pre-check in labels, where 0 is Auto.
        int checked = 0;
        for (int g = 0; g < groups.length; g++) {
            for (int t = 0; t < groups.get(g).length; t++) {
                // Unsupported tracks get no row, so row numbers do not follow t.
                if (info.getTrackSupport(renderer, g, t) != C.FORMAT_HANDLED) continue;
                Format format = groups.get(g).getFormat(t);
                // Only a single-track override in group g checks a row. labels.size() before the
                // add is this row's index, so the first handled track is row 1.
                if (current != null && current.groupIndex == g && current.length == 1 && current.containsTrack(t))
                    checked = labels.size();
                tracks.add(new int[]{g, t});
                // A height of 720 gives "720p". With no height, a bitrate of 2500000 gives "2500
                // kbps".
                labels.add(format.height != Format.NO_VALUE ? format.height + "p" : format.bitrate / 1000 + " kbps");
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle("Qualité vidéo")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                    // Row 0 clears the override and goes back to adaptive selection.
                    if (which == 0) {
                        builder.clearSelectionOverrides(renderer);
                    } else {
                        // Rows are shifted by the Auto row, so row 2 maps to tracks entry 1.
                        int[] track = tracks.get(which - 1);
                        builder.setSelectionOverride(renderer, groups, new DefaultTrackSelector.SelectionOverride(track[0], track[1]));
                    }
                    trackSelector.setParameters(builder);
                    // dismiss leads to onDismiss, which notifies the caller.
                    dismiss();
                })
                .setNegativeButton("Annuler", null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is null in a recreated dialog.
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
