package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding a chart's JSON text under its name, with an int timestamp.
 */
public class ChartTable extends SugarRecord {

    public String jsonData;
    public String name;
    public int timestamp;

    /**
     * Sugar ORM needs the no-argument constructor to build the rows it reads back.
     */
    public ChartTable() {
    }

    public String getJsonData(){
        return jsonData;
    }

    public String getName(){
        return name;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setName(String name){
        this.name=name;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
