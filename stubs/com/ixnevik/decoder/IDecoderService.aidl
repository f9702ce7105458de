// Stand-in for the device's decoder service interface ("IDecoderService").
package com.ixnevik.decoder;

interface IDecoderService {
    int keyShoot(boolean flag);
}
