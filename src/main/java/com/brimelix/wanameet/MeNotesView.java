/*
 * An empty RelativeLayout with only a package-private constructor.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.widget.RelativeLayout;

public class MeNotesView extends RelativeLayout {
    MeNotesView(Context context) {
        super(context);
    }
}
