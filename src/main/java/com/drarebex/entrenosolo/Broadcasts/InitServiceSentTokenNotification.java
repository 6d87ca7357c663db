/*
 * Starts the SentTokenNotification service whenever any broadcast reaches this receiver. If
 * starting the service throws, the error is logged and a notification built from the token-update
 * failure strings is shown instead.
 */
package com.drarebex.entrenosolo.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.R;
import com.drarebex.entrenosolo.Services.SentTokenNotification;

public class InitServiceSentTokenNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try
        {
            Intent i = new Intent(context, SentTokenNotification.class);
            context.startService(i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The message string comes first and the title second in this call.
            Global.ShowNotification(context , context.getResources().getString(R.string.MESSAGE_NO_UPDATE_TOKEN) , context.getResources().getString(R.string.TITLE_NO_UPDATE_TOKEN ));
        }
    }
}
