package gdut.bsx.videoreverser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import gdut.bsx.videoreverser.utils.Logger;

import java.net.URLConnection;

/**
 * Shows a file's cover in an ImageView: the picture of an image, the first frame of a video.
 */
public class ImageLoader {

    private final Context context;
    private String path;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String path) {
        this.path = path;
        return this;
    }

    public void into(ImageView imageView) {
        Bitmap cover = isImage(path) ? BitmapFactory.decodeFile(path) : videoFrame(path);
        if (cover != null) {
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), cover));
        }
    }

    private static boolean isImage(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null && type.startsWith("image/");
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            Logger.e("ImageLoader " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.e("ImageLoader release " + e);
            }
        }
    }
}
