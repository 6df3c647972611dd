package cn.cerc.ui.other;

/**
 * Image process options of the object storage (resize width, quality), appended to an image URL as the
 * storage's {@code x-oss-process} parameter; the storage stand-in serves the original file.
 */
public class AliyunOssProcess {
    private int width;
    private int quality;

    public int getWidth() {
        return width;
    }

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getQuality() {
        return quality;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** The URL with the process options added. */
    public String apply(String url) {
        if (url == null || url.isEmpty() || (width <= 0 && quality <= 0))
            return url;
        StringBuilder sb = new StringBuilder("image");
        if (width > 0)
            sb.append("/resize,w_").append(width);
        if (quality > 0)
            sb.append("/quality,q_").append(quality);
        return url + (url.contains("?") ? "&" : "?") + "x-oss-process=" + sb;
    }
}
