/*
 * Concrete live stream that passes its context and owner to YoutubeLiveStreamBase.
 */
package com.galvotec.youtube;

import android.content.Context;

public class YoutubeLiveStream extends YoutubeLiveStreamBase {

    public YoutubeLiveStream(Context c, YoutubeLiveStreamBase.IYoutubeLiveStream owner) {
        super(c, owner);
    }
}
