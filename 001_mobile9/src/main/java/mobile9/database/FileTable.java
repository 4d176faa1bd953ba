package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding one file's JSON text for a file id and a language, with an int timestamp.
 */
public class FileTable extends SugarRecord {

    public String fileId;
    public String jsonData;
    public String lang;
    public int timestamp;

    /**
     * Sugar ORM needs this empty constructor.
     */
    public FileTable() {
    }

    public String getFileId(){
        return fileId;
    }

    public String getJsonData(){
        return jsonData;
    }

    public String getLang(){
        return lang;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setFileId(String fileId){
        this.fileId=fileId;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setLang(String lang){
        this.lang=lang;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
