/*
 * Sugar ORM record holding a section id, a language, a page number, a families string, a text
 * payload and an integer timestamp. Nothing is declared unique, so the schema allows repeated
 * section, language and page combinations.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class SectionTable extends SugarRecord {

    public String families;
    public String jsonData;
    public String lang;
    public int pageNum;
    public String sectionId;
    public int timestamp;

    /**
     * No-argument constructor used by Sugar ORM when it creates objects from rows.
     */
    public SectionTable() {
    }

    public String getFamilies(){
        return families;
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

    public String getSectionId(){
        return sectionId;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setFamilies(String families){
        this.families=families;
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

    public void setSectionId(String sectionId){
        this.sectionId=sectionId;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
