/*
 * Sugar ORM record holding a query string, an integer type, section and family id strings, a text
 * payload and an integer timestamp. No column is declared unique, so the same query can be stored
 * in more than one row. The accessors only read or write the public fields.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class SearchTable extends SugarRecord {

    public String familyId;
    public String jsonData;
    public String query;
    public String sectionId;
    public int timestamp;
    public int type;

    public String getFamilyId(){
        return familyId;
    }

    public String getJsonData(){
        return jsonData;
    }

    public String getQuery(){
        return query;
    }

    public String getSectionId(){
        return sectionId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getType(){
        return type;
    }

    public void setFamilyId(String familyId){
        this.familyId=familyId;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setQuery(String query){
        this.query=query;
    }

    public void setSectionId(String sectionId){
        this.sectionId=sectionId;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type){
        this.type=type;
    }
}
