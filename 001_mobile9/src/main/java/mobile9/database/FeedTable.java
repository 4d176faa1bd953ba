package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding feed JSON text with an int timestamp; it has no other key field.
 */
public class FeedTable extends SugarRecord {

    public String jsonData;
    public int timestamp;

    /**
     * Sugar ORM needs this empty constructor.
     */
    public FeedTable() {
    }

    public String getJsonData(){
        return jsonData;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
