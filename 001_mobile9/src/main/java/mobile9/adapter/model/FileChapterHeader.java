/*
 * A marker header item that holds only a fixed layout resource id.
 */
package mobile9.adapter.model;

public class FileChapterHeader {

    public static final int LAYOUT_ID = 2131427375;

    public FileChapterHeader() { }
}
