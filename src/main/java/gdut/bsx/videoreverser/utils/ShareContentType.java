/*
 * Groups the MIME type strings used when building share intents. SOURCE retention keeps the
 * annotation out of compiled classes, and the fields are implicit constants.
 */
package gdut.bsx.videoreverser.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ShareContentType {

    String TEXT = "text/plain";
    String IMAGE = "image/*";
    String VIDEO = "video/*";
    /**
     * The wildcard type that ShareAchievementActivity uses for every file share.
     */
    String FILE = "*/*";
    String AUDIO = "audio/*";
}
