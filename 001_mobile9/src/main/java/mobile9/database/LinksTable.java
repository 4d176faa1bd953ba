/*
 * Sugar ORM record that keeps a text payload and an integer timestamp for each apk version string.
 */
package mobile9.database;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class LinksTable extends SugarRecord {

    /**
     * The unique constraint allows at most one row per apk version.
     */
    @Unique
    public String apkVersion;
    public String jsonData;
    public int timestamp;

    public String getApkVersion(){
        return apkVersion;
    }

    public String getJsonData(){
        return jsonData;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setApkVersion(String apkVersion){
        this.apkVersion=apkVersion;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
