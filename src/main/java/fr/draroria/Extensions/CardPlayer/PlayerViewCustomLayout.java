package fr.draroria.Extensions.CardPlayer;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.google.android.exoplayer2.ui.PlayerView;

import fr.draroria.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * PlayerView of the trends cards, with the trends controls (slow motion, share, fullscreen, back).
 * Built in code it takes the attributes of its fullscreen layout, so the row and the fullscreen
 * dialog show the same controls.
 */
public class PlayerViewCustomLayout extends PlayerView {

    public PlayerViewCustomLayout(Context context) {
        this(context, layoutAttributes(context), true);
    }

    private PlayerViewCustomLayout(Context context, AttributeSet attrs, boolean closeAttrs) {
        super(context, attrs);
        if (closeAttrs && attrs instanceof XmlResourceParser) {
            ((XmlResourceParser) attrs).close();
        }
    }

    public PlayerViewCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static AttributeSet layoutAttributes(Context context) {
        XmlResourceParser parser = context.getResources().getLayout(R.layout.fullscreen_exoplayer_tendances_dialog);
        try {
            while (parser.next() != XmlPullParser.START_TAG) {
            }
        } catch (Exception e) {
            parser.close();
            return null;
        }
        return Xml.asAttributeSet(parser);
    }
}
