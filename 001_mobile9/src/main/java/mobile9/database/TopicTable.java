package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding one topic page's JSON text. Family, filter, language, page number, topic
 * and type together describe which page the JSON belongs to.
 */
public class TopicTable extends SugarRecord {

    public String familyId;
    public String filterId;
    public String jsonData;
    public String lang;
    public int pageNum;
    public int timestamp;
    public String topic;
    public int type;

    /**
     * Sugar ORM needs this empty constructor.
     */
    public TopicTable() {
    }

    public String getFamilyId(){
        return familyId;
    }

    public String getFilterId(){
        return filterId;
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

    public String getTopic(){
        return topic;
    }

    public int getType(){
        return type;
    }

    public void setFamilyId(String familyId){
        this.familyId=familyId;
    }

    public void setFilterId(String filterId){
        this.filterId=filterId;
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

    public void setTopic(String topic){
        this.topic=topic;
    }

    public void setType(int type){
        this.type=type;
    }
}
