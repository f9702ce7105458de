// Stand-in for SystemUI's status-bar icon controller, which KeyboardIconManager drives.
package com.android.systemui.statusbar.phone;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each slot's icon resource id and visibility, and counts the icon sets.
 */
public class StatusBarIconControllerImpl {
    private final Map<String, Integer> mIcons = new HashMap<>();
    private final Map<String, Boolean> mVisible = new HashMap<>();
    private int mIconSets;

    /**
     * The content description is ignored here, unlike SystemUI, which keeps it on the slot's icon.
     */
    public void setIcon(String slot, int resourceId, CharSequence contentDescription) {
        mIcons.put(slot, resourceId);
        mIconSets++;
    }

    public void setIconVisibility(String slot, boolean visibility) {
        mVisible.put(slot, visibility);
    }

    public boolean isVisible(String slot) {
        return Boolean.TRUE.equals(mVisible.get(slot));
    }

    public int getIconSets() {
        return mIconSets;
    }
}
