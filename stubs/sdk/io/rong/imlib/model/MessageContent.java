// Stand-in for io.rong.imlib.model.MessageContent of the Rong Cloud IM SDK (not served by any
// registry): the base of every message body; a body is Parcelable and encodes itself to bytes.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    public MessageContent() {
    }

    /** The body as the wire would carry it. */
    public abstract byte[] encode();
}
