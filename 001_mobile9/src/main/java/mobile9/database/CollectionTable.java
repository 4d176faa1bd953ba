/*
 * Sugar ORM record holding a collection id, a language, a page number, a text payload and an
 * integer timestamp. No field is marked unique, so several rows may share the same collection,
 * language and page. The accessors only read or write the public column fields.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class CollectionTable extends SugarRecord {

    public int collectionId;
    public String jsonData;
    public String lang;
    public int pageNum;
    public int timestamp;

    /**
     * Sugar ORM builds instances through this no-argument constructor when it loads rows.
     */
    public CollectionTable() {
    }

    public int getCollectionId(){
        return collectionId;
    }

    public String getJsonData(){
        return jsonData;
    }

    public String getLang(){
        return lang;
    }

    public int getPageNum(){
        return pageNum;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setCollectionId(int collectionId){
        this.collectionId=collectionId;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setLang(String lang){
        this.lang=lang;
    }

    public void setPageNum(int pageNum){
        this.pageNum=pageNum;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
