/*
 * Holds either a small and full preview string pair or a local file; each constructor leaves the
 * other form's fields null.
 */
package mobile9.adapter.model;

import java.io.File;

public class PreviewItem {

    public String mFullPreview;
    public String mPreview;
    public File mFile;

    public PreviewItem(String preview, String fullPreview){
        mPreview = preview;
        mFullPreview = fullPreview;
    }

    public PreviewItem(File file){
        mFile = file;
    }

    public File getFile(){
        return mFile;
    }

    public String getFullPreview() {
        return mFullPreview;
    }

    public String getPreview() {
        return mPreview;
    }
}
