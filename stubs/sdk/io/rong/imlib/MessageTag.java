// Stand-in for io.rong.imlib.MessageTag of the Rong Cloud IM SDK (not served by any registry):
// the annotation that names a message type (value = object name) and says how it is kept (flag).
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** Not stored, not counted (signalling). */
    int NONE = 0;
    /** Stored in the conversation. */
    int ISPERSISTED = 1;
    /** Stored and counted as unread. */
    int ISCOUNTED = 3;
    /** Status message: delivered only while online, never stored. */
    int STATUS = 16;

    String value();

    int flag() default ISCOUNTED;
}
