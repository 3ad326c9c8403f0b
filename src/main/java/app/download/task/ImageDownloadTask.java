/*
 * Image download task whose only behaviour is in prepare. It refuses an empty url, names the file
 * after hashCode with a .png suffix, and defaults the tag to the url. Its manager, file, pause and
 * resume methods do nothing, and getTableName returns null.
 */
package app.download.task;

import android.text.TextUtils;

import download.DownloadManager;

public class ImageDownloadTask extends DownloadTask {
    ImageDownloadTask() {

    }

    @Override
    public ImageDownloadTask prepare() {
        if (TextUtils.isEmpty(this.url)) {
            return null;
        }
        // 默认名字为hashCode
        if (TextUtils.isEmpty(fileName)) {
            // hashCode depends only on url, so the same url always gets the same file name; a
            // negative hash gives a name starting with a minus sign.
            fileName = hashCode() + ".png";
        }
        if (tag == null) {
            tag = url;
        }
        return this;
    }

    public void cancel() {

    }

    public void setDownloadManager(DownloadManager manager) {

    }

    public void deleteFile() {

    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
