// Stand-in for the device's decoder service, registered as "IDecoderService".
package com.ixnevik.decoder;

import android.os.ServiceManager;

import com.android.server.bcr.BCRService;

public class DecoderService extends IDecoderService.Stub {

    /** Presses (true) or releases (false) the trigger of the scanner's engine: 0 when done, -1 when it isn't open. */
    @Override
    public int keyShoot(boolean flag) {
        BCRService scanner = (BCRService) ServiceManager.getService("bcr_service");
        return scanner != null && scanner.trigger(flag) ? 0 : -1;
    }
}
