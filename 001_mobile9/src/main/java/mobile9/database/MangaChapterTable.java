package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row for one chapter: its id, the manga id it belongs to, maxPage and an int timestamp.
 */
public class MangaChapterTable extends SugarRecord {

    public String chapterId;
    public String mangaId;
    public int maxPage;
    public int timestamp;

    /**
     * Sugar ORM needs this empty constructor.
     */
    public MangaChapterTable() {
    }

    public String getChapterId(){
        return chapterId;
    }

    public String getMangaId(){
        return mangaId;
    }

    public int getMaxPage(){
        return maxPage;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setChapterId(String chapterId){
        this.chapterId=chapterId;
    }

    public void setMangaId(String mangaId){
        this.mangaId=mangaId;
    }

    public void setMaxPage(int maxPage){
        this.maxPage=maxPage;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
