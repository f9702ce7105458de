// Stand-in for SystemUI's status-bar icon controller, which KeyboardIconManager drives.
package com.android.systemui.statusbar.phone;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each slot's icon (resource id, description) and visibility, and counts the icon sets.
 */
public class StatusBarIconControllerImpl {
    private final Map<String, Integer> mIcons = new HashMap<>();
    private final Map<String, CharSequence> mDescriptions = new HashMap<>();
    private final Map<String, Boolean> mVisible = new HashMap<>();
    private int mIconSets;

    public void setIcon(String slot, int resourceId, CharSequence contentDescription) {
        mIcons.put(slot, resourceId);
        mDescriptions.put(slot, contentDescription);
        mIconSets++;
    }

    public void setIconVisibility(String slot, boolean visibility) {
        mVisible.put(slot, visibility);
    }

    public Integer getIcon(String slot) {
        return mIcons.get(slot);
    }

    public CharSequence getDescription(String slot) {
        return mDescriptions.get(slot);
    }

    public boolean isVisible(String slot) {
        return Boolean.TRUE.equals(mVisible.get(slot));
    }

    public int getIconSets() {
        return mIconSets;
    }
}
