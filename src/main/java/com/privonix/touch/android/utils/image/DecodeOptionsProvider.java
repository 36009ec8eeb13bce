/*
 * Queues at most two pending decode requests. The first set fills primary and later sets overwrite
 * next, so intermediate requests are dropped. get returns primary, promotes next, and yields null
 * once both slots are empty.
 */
package com.privonix.touch.android.utils.image;

class DecodeOptionsProvider {
    private UriBmpDecoder.DecodeOptions primaryDecodeOptions;
    private UriBmpDecoder.DecodeOptions nextDecodeOptions;

    synchronized void set(UriBmpDecoder.DecodeOptions decodeOptions){
        if (primaryDecodeOptions == null){
            primaryDecodeOptions = decodeOptions;
        } else {
            nextDecodeOptions = decodeOptions;
        }
    }

    synchronized UriBmpDecoder.DecodeOptions get(){
        UriBmpDecoder.DecodeOptions currentDecodeOptions = primaryDecodeOptions;
        primaryDecodeOptions = nextDecodeOptions;
        nextDecodeOptions = null;
        return currentDecodeOptions;
    }
}
