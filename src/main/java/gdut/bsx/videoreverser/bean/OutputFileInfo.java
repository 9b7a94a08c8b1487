package gdut.bsx.videoreverser.bean;

/**
 * The file a job writes: its path, its duration in milliseconds and its type, such as "video".
 */
public class OutputFileInfo {

    private final String path;
    private final long duration;
    private final String type;

    public OutputFileInfo(String path, long duration, String type) {
        this.path = path;
        this.duration = duration;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }
}
