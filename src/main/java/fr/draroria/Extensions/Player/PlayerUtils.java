package fr.draroria.Extensions.Player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Shared source of the players' data: one factory for the whole app that reads http(s) (HLS
 * playlists and segments), file:// and content:// uris.
 */
public class PlayerUtils {

    private static DataSource.Factory dataSourceFactory;

    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            Context appContext = context.getApplicationContext();
            dataSourceFactory = new DefaultDataSourceFactory(appContext, Util.getUserAgent(appContext, appContext.getPackageName()));
        }
        return dataSourceFactory;
    }
}
