// Stand-in for EasingInterpolator's Ease: the easing curves the app names.
package com.daasuu.ei;

public enum Ease {
    BOUNCE_OUT
}
