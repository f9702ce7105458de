/*
 * Matches a dialed string against a configured map of special codes and, on a match, launches an
 * activity instead of dialing. The map value decides the launch form: a bare intent action, or a
 * "package,activity" pair that names an explicit component.
 */
package com.newland.nlscan.dial;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.newland.nlscan.common.MyLog;
import com.newland.nlscan.util.NLScanKeyMap;

import java.util.Iterator;
import java.util.Map;

public class NLScanDialManager {
    private static final String TAG = "NLScanDialManager";
    /**
     * Returns true as soon as the first exact key match has started its activity. It returns false
     * when the map is null or no key equals dialString. Every entry visited is logged before it is
     * compared. A non-empty map with a null dialString throws on equals.
     */
    public static boolean detectSpecialDialString(String dialString, Context context)
    {
        Map<String, String> custDialMap = NLScanKeyMap.customDial;
        if(custDialMap != null)
        {
            Iterator<Map.Entry<String, String>> iterator = custDialMap.entrySet().iterator();
            while(iterator.hasNext())
            {
                Map.Entry<String, String> entry = iterator.next();
                MyLog.d(TAG, "key= " + entry.getKey() + " and value= " + entry.getValue());
                if(dialString.equals(entry.getKey()))
                {
                    String custString = entry.getValue();
                    // A value without a comma is an intent action, otherwise "package,activity"
                    if(custString.indexOf(",") < 0)
                    {
                        Intent intent = new Intent(custString);
                        // The context may not be an activity, and starting an activity from a
                        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    }
                    // Only the first two comma-separated parts are used. For "a.b,a.b.Main" the
                    // package is "a.b" and the class is "a.b.Main"; any further parts are ignored.
                    String packange = custString.split(",")[0];
                    String className = custString.split(",")[1];
                    Intent componentIntent = new Intent("android.intent.action.MAIN");
                    componentIntent.setComponent(new ComponentName(packange, className));
                    componentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(componentIntent);
                    return true;

                }
            }
        }
        return false;
    }

}
