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
    public static boolean detectSpecialDialString(String dialString, Context context)
    {
        Map<String, String> custDialMap = null;
        custDialMap = NLScanKeyMap.customDial;
        if(custDialMap != null)
        {
            Iterator iterator = custDialMap.entrySet().iterator();
            while(iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                MyLog.d(TAG, "key= " + entry.getKey() + " and value= " + entry.getValue());
                if(dialString.equals(entry.getKey()))
                {
                    String custString = (String)entry.getValue();
                    // A value without a comma is an intent action, otherwise "package,activity"
                    if(custString.indexOf(",") < 0)
                    {
                        Intent intent = new Intent(custString);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    }
                    String packange = custString.split(",")[0];
                    String className = custString.split(",")[1];
                    Intent intent1 = new Intent("android.intent.action.MAIN");
                    intent1.setComponent(new ComponentName(packange, className));
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                    return true;

                }
            }
        }
        return false;
    }

}
