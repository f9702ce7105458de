// Stand-in for the device's scanner service interface.
package com.android.server.bcr;

interface IBCRService {
}
