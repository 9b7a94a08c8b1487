package gdut.bsx.videoreverser.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import gdut.bsx.videoreverser.R;

/**
 * Shares a file through the system chooser: a send intent of the content type, with the file as
 * its stream and read permission granted.
 */
public class ShareIntentBuilder {

    private final Activity activity;
    private final String contentType;
    private final Uri shareFileUri;

    private ShareIntentBuilder(Builder builder) {
        activity = builder.activity;
        contentType = builder.contentType;
        shareFileUri = builder.shareFileUri;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);
        intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static class Builder {

        private final Activity activity;
        private String contentType = ShareContentType.FILE;
        private Uri shareFileUri;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public ShareIntentBuilder build() {
            return new ShareIntentBuilder(this);
        }
    }
}
