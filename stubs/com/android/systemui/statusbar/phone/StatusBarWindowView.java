// Stand-in for SystemUI's status bar window view (a view of the com.android.systemui package).
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.FrameLayout;

public class StatusBarWindowView extends FrameLayout {
    public StatusBarWindowView(Context context) {
        super(context);
    }
}
