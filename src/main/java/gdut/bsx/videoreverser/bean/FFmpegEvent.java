package gdut.bsx.videoreverser.bean;

/**
 * Progress of a job posted by CoreMakerService: a code below 100 is the percent done; 100 or more
 * is the end, with the output's path and type on success and none on error.
 */
public class FFmpegEvent {

    private final int code;
    private String path;
    private String type;
    private String task;

    public FFmpegEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProgressText() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "FFmpegEvent{code=" + code + ", path=" + path + ", type=" + type + ", task=" + task + "}";
    }
}
